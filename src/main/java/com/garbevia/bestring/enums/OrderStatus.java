/*
 * Each void state mirrors a normal one: processed, batched, sent.
 */
package com.garbevia.bestring.enums;

/**
 * Status of a past order. Stored by ordinal in the historical orders.
 */
public enum OrderStatus
{
    PROCESSED,
    BATCHED,
    SENT,
    VOIDED,
    VOID_BATCHED,
    VOID_SENT
}
