/*
 * LOWEST_PRICE is 0, SPECIFIC_PRODUCT is 1 and LOWEST_PRICE_FOR_COMPATIBILITY is 2.
 */
package com.garbevia.bestring.enums;

/**
 * Which cart items a promotion is redeemed against. Stored by ordinal.
 */
public enum RedemptionRule
{
    LOWEST_PRICE,
    SPECIFIC_PRODUCT,
    LOWEST_PRICE_FOR_COMPATIBILITY
}
