/*
 * Five plain constants, four card brands and cash, carrying no data.
 */
package com.garbevia.bestring.enums;

/**
 * Icon shown for a cloud tab: the card brand that opened it, or cash.
 */
public enum CloudTabIcon
{
    VISA,
    MASTER_CARD,
    AMERICAN_EXPRESS,
    DISCOVER,
    CASH
}
