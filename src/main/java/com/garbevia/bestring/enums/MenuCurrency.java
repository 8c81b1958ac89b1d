/*
 * Three ISO 4217 currency codes, which name() returns exactly as written.
 */
package com.garbevia.bestring.enums;

/**
 * Currency a menu is priced in.
 */
public enum MenuCurrency
{
    USD,
    EUR,
    GBP
}
