/*
 * VENUE is stored as 0 and EVENT as 1.
 */
package com.garbevia.bestring.enums;

/**
 * Kind of location group. Stored by ordinal in LOCATION_GROUP.
 */
public enum LocationGroupType
{
    VENUE,
    EVENT
}
