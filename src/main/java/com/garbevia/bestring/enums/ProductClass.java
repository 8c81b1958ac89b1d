/*
 * Three plain constants, with REGULAR first at ordinal 0.
 */
package com.garbevia.bestring.enums;

/**
 * Kind of product: a regular item, a combo of products, or a custom item priced at the register.
 */
public enum ProductClass
{
    REGULAR,
    COMBO,
    CUSTOM
}
