/*
 * NONE is first, so a stored ordinal of 0 asks for no verification.
 */
package com.garbevia.bestring.enums;

/**
 * Cardholder verification asked for on chip payments. Stored by ordinal in MENU_TENDER_TYPES.
 */
public enum ChipCardValidationType
{
    NONE,
    SIGNATURE,
    PIN
}
