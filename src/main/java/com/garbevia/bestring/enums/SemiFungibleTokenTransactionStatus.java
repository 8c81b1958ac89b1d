/*
 * PENDING is the only other state, so polling goes on while it lasts.
 */
package com.garbevia.bestring.enums;

/**
 * Status of a token payment. Anything but APPROVED is polled again.
 */
public enum SemiFungibleTokenTransactionStatus
{
    PENDING,
    APPROVED
}
