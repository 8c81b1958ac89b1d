/*
 * LAZY comes first at ordinal 0; the enum carries no data or behaviour.
 */
package com.garbevia.bestring.enums;

/**
 * Whether a DAO loads an object's children along with it (EAGER) or not (LAZY).
 */
public enum FetchType
{
    LAZY,
    EAGER
}
