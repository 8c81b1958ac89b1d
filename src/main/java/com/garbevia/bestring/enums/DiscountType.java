/*
 * Ten plain constants, one for each way an item's price is reduced, including comps and spills.
 */
package com.garbevia.bestring.enums;

/**
 * Kind of discount applied to an order item.
 */
public enum DiscountType
{
    CASH_DISCOUNTED,
    COUPON_DISCOUNTED,
    TOKEN_DISCOUNTED,
    BUNDLE_DISCOUNTED,
    GIFT_WITH_PURCHASE_DISCOUNTED,
    SFT_DISCOUNTED,
    TAB_DISCOUNTED,
    EMPLOYEE_DISCOUNTED,
    COMPLIMENTARY,
    SPILLED
}
