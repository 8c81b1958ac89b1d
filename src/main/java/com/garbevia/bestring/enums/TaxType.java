/*
 * EXCLUSIVE prices have tax added on top; INCLUSIVE prices already contain it.
 */
package com.garbevia.bestring.enums;

/**
 * Whether menu prices exclude or include tax.
 */
public enum TaxType
{
    EXCLUSIVE,
    INCLUSIVE
}
