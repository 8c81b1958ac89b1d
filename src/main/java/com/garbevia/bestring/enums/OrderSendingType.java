/*
 * Ordinals run one below the setting's numbers, so setting 2 maps to ordinal 1, AUTO.
 */
package com.garbevia.bestring.enums;

/**
 * How orders reach the back end. REAL_TIME, AUTO and BATCH follow the device setting's 1, 2
 * and 3; SERVER_STORE_ONLY stores the order on the server without payment processing.
 */
public enum OrderSendingType
{
    REAL_TIME,
    AUTO,
    BATCH,
    SERVER_STORE_ONLY
}
