/*
 * PERCENTAGE is stored as 0 and FIXED_AMOUNT as 1.
 */
package com.garbevia.bestring.enums;

/**
 * How a custom fee's value is read: a percentage of a base amount or a fixed amount. Stored by
 * ordinal in CUSTOM_FEE.
 */
public enum CustomFeeType
{
    PERCENTAGE,
    FIXED_AMOUNT
}
