/*
 * Lists the kinds of order error; validation failure is the only one.
 */
package com.garbevia.bestring.enums;

public enum OrderErrorType
{
    VALIDATION_FAILED,
}
