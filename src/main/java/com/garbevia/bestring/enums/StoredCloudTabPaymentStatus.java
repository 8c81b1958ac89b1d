/*
 * Only final outcomes; a stored payment has no pending state.
 */
package com.garbevia.bestring.enums;

/**
 * Status of a payment stored on a cloud tab.
 */
public enum StoredCloudTabPaymentStatus
{
    APPROVED,
    DECLINED
}
