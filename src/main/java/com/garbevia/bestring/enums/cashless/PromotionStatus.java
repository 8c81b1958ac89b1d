/*
 * Because a null status is stored as 0, it reads back as ACTIVE.
 */
package com.garbevia.bestring.enums.cashless;

/**
 * Status of a cashless promotion. Only ACTIVE promotions apply. Stored by ordinal, with a null
 * status stored as 0.
 */
public enum PromotionStatus
{
    ACTIVE,
    INACTIVE
}
