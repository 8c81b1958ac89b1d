/*
 * MASTER_CARD is ordinal 0, so a null stored by CreditCardDao carries MASTER_CARD's number.
 */
package com.garbevia.bestring.enums;

/**
 * Card brand, worked out from the PAN prefix. Stored by ordinal: OpenLoopDao stores a null type
 * as 4, which is UNKNOWN, and CreditCardDao stores a null type as 0.
 */
public enum CreditCardType
{
    MASTER_CARD,
    VISA,
    AMERICAN_EXPRESS,
    DISCOVER,
    UNKNOWN
}
