/*
 * Each base adds one more part: subtotal, then tax, then tip.
 */
package com.garbevia.bestring.enums;

/**
 * Base amount a percentage custom fee is taken from. Stored by ordinal in CUSTOM_FEE.
 */
public enum CustomFeeApplicationType
{
    SUBTOTAL,
    SUBTOTAL_WITH_TAX,
    SUBTOTAL_WITH_TAX_AND_TIP
}
