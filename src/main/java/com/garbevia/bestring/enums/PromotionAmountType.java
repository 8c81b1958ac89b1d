/*
 * FIXED_AMOUNT is ordinal 0 and PERCENTAGE ordinal 1; swapping them would change how stored
 * promotions are read.
 */
package com.garbevia.bestring.enums;

/**
 * How a promotion's value is read. Stored by ordinal, and the amount_type column added for
 * existing promotions defaults to 0, so FIXED_AMOUNT comes first.
 */
public enum PromotionAmountType
{
    FIXED_AMOUNT,
    PERCENTAGE
}
