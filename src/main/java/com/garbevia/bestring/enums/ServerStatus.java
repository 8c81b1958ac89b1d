/*
 * Two plain constants; UP is first at ordinal 0 and DOWN second.
 */
package com.garbevia.bestring.enums;

/**
 * Reachability of a back-end server.
 */
public enum ServerStatus
{
    UP,
    DOWN
}
