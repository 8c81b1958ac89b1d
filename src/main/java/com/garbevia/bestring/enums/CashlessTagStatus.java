/*
 * Holds no data or behaviour; callers compare the constants directly.
 */
package com.garbevia.bestring.enums;

/**
 * Status of a cashless tag. Only ACTIVATED and IN_USE tags may pay.
 */
public enum CashlessTagStatus
{
    AVAILABLE,
    ACTIVATED,
    IN_USE,
    DISABLED
}
