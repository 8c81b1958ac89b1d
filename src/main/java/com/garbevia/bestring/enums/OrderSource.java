/*
 * Two plain constants with no data; NORMAL comes first at ordinal 0.
 */
package com.garbevia.bestring.enums;

/**
 * Where an order was taken: the normal flow or standalone mode.
 */
public enum OrderSource
{
    NORMAL,
    STANDALONE
}
