/*
 * WALKED, VOIDED, DELETED and PAID follow the older four, at ordinals 4 to 7.
 */
package com.garbevia.bestring.enums;

/**
 * Status of a tab. The first four keep the older generation's numbers: regular 0, comped 1,
 * spilled 2, discounted 3.
 */
public enum TabStatus
{
    REGULAR_PRICE,
    COMPLEMENTARY,
    SPILLED,
    DISCOUNTED,
    WALKED,
    VOIDED,
    DELETED,
    PAID
}
