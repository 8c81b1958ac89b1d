/*
 * ERROR is the only business-error value listed, last at ordinal 2.
 */
package com.garbevia.bestring.enums;

/**
 * Payment result returned by the back end. Anything but APPROVED or DECLINED is a business error.
 */
public enum ProcessedPaymentResult
{
    APPROVED,
    DECLINED,
    ERROR
}
