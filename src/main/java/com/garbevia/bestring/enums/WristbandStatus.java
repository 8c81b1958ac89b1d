/*
 * REGISTERED is stored as 1; there are no further states.
 */
package com.garbevia.bestring.enums;

/**
 * Registration status of a wristband: 0 is not registered, as in the older generation. Stored by
 * ordinal.
 */
public enum WristbandStatus
{
    UNREGISTERED,
    REGISTERED
}
