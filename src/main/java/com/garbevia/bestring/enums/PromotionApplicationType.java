/*
 * There are only two bases here; unlike CustomFeeApplicationType, no option also counts the tip.
 */
package com.garbevia.bestring.enums;

/**
 * Base a promotion's spend is measured on: items only, or items with tax. Stored by ordinal, and
 * the application_type column added for existing promotions defaults to 0 (SUBTOTAL).
 */
public enum PromotionApplicationType
{
    SUBTOTAL,
    SUBTOTAL_WITH_TAX
}
