/*
 * Pairs each rounding choice with its increment as a BigDecimal. The string constructor keeps 0.05
 * exact, where a double literal would only approximate it.
 */
package com.garbevia.bestring.enums;

import java.math.BigDecimal;

/**
 * Coin denomination cash totals are rounded to. NONE turns rounding off and has no denomination.
 * Stored by ordinal in MENU_TENDER_TYPES, so NONE stays first and the denominations follow in
 * ascending order.
 */
public enum CoinRoundingType
{
    /**
     * Ordinal 0; its null denomination marks that no rounding happens.
     */
    NONE(null),
    FIVE_CENTS(new BigDecimal("0.05")),
    /**
     * Every increment is written with two decimals, so each BigDecimal has scale 2, for example
     * 0.10 and 1.00.
     */
    TEN_CENTS(new BigDecimal("0.10")),
    TWENTY_FIVE_CENTS(new BigDecimal("0.25")),
    FIFTY_CENTS(new BigDecimal("0.50")),
    ONE_DOLLAR(new BigDecimal("1.00"));

    private final BigDecimal denomination;

    CoinRoundingType(BigDecimal denomination)
    {
        this.denomination = denomination;
    }

    /**
     * The rounding increment, for example 0.05 for FIVE_CENTS. Null for NONE, so callers check
     * for NONE first.
     */
    public BigDecimal getDenomination()
    {
        return denomination;
    }
}
