/*
 * Saved settings hold the ordinal, so reordering the constants would change what they mean.
 */
package com.garbevia.bestring.enums;

/**
 * How the cash calculator is shown. INPUT opens the amount-input dialog; BUTTONS opens the
 * bill-button dialog. Stored by ordinal in MENU_TENDER_TYPES.
 */
public enum CashCalculatorDisplayType
{
    BUTTONS,
    INPUT
}
