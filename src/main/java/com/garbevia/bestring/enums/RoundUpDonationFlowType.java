/*
 * Since values travel by name, renaming a constant breaks valueOf on the receiving screen.
 */
package com.garbevia.bestring.enums;

/**
 * Payment flow a round-up donation is offered in. Passed between screens by name.
 */
public enum RoundUpDonationFlowType
{
    CASH,
    CASHLESS,
    CREDIT_CARD,
    CREDIT_CARD_MANUAL
}
