/*
 * NO_RECEIPT is ordinal 0, so a zero setting means no receipt.
 */
package com.garbevia.bestring.enums;

/**
 * Default receipt choice. Stored by ordinal, with the same numbers as the older generation's
 * NO_RECEIPT 0, PRINT_RECEIPT 1 and EMAIL_RECEIPT 2.
 */
public enum ReceiptType
{
    NO_RECEIPT,
    PRINT,
    EMAIL
}
