/*
 * The back end receives 0, 1 or 2, so the order of the constants must stay fixed.
 */
package com.garbevia.bestring.enums;

/**
 * Why an order was voided. Stored by ordinal in VOIDED_ORDER and sent to the back end as the
 * ordinal.
 */
public enum VoidReason
{
    COMMUNICATION_FAILED,
    SERVER_RESPONSE_IS_ERROR,
    MANUAL_VOID
}
