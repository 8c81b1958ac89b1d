/*
 * Fourteen plain constants carrying no data, with VALID first at ordinal 0.
 */
package com.garbevia.bestring.enums;

/**
 * Outcome of checking card data read from a reader or typed in.
 */
public enum CreditCardValidationResult
{
    VALID,
    BAD_SWIPE,
    BAD_READ,
    DECLINED,
    UNKNOWN_TYPE,
    INVALID_CARD,
    TEST_CARD,
    EXPIRED,
    MALFORMED_EXPIRATION_DATE,
    MALFORMED_SERVICE_CODE,
    ONLINE_ONLY_CARD,
    PIN_REQUIRED,
    ATM_CARD,
    CASH_ONLY_CARD
}
