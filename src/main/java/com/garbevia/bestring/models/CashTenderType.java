/*
 * Groups the cash options of a menu as flags, each paired with the settings it switches on: fast
 * cash, the calculator display type, coin rounding with its type and mode, and the cash discount
 * with its percentage. The class holds plain values with no checks. Dependent settings keep
 * whatever value they were given even while their flag is off, so readers must test the flag
 * before using them.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.CashCalculatorDisplayType;
import com.garbevia.bestring.enums.CoinRoundingMode;
import com.garbevia.bestring.enums.CoinRoundingType;

/**
 * Cash settings of a menu: fast cash, the calculator layout, coin rounding and the cash discount.
 */
public class CashTenderType {
    /**
     * Whether cash is accepted at all for the menu; the other flags are separate fields and are
     * not cleared when this is false.
     */
    private boolean enabled;
    private boolean fastCashEnabled;
    private CashCalculatorDisplayType displayType;
    private boolean coinRoundingEnabled;
    /**
     * Rounding type and mode are independent enums, and both matter only while coinRoundingEnabled
     * is true.
     */
    private CoinRoundingType coinRoundingType;
    private CoinRoundingMode coinRoundingMode;
    private boolean cashDiscountEnabled;
    /**
     * Whole-number percent, e.g. 3.5 takes 3.5% off each line paid in cash.
     */
    private double cashDiscountPercentage;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isFastCashEnabled() {
        return fastCashEnabled;
    }

    public void setFastCashEnabled(boolean fastCashEnabled) {
        this.fastCashEnabled = fastCashEnabled;
    }

    public CashCalculatorDisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(CashCalculatorDisplayType displayType) {
        this.displayType = displayType;
    }

    public boolean isCoinRoundingEnabled() {
        return coinRoundingEnabled;
    }

    public void setCoinRoundingEnabled(boolean coinRoundingEnabled) {
        this.coinRoundingEnabled = coinRoundingEnabled;
    }

    public CoinRoundingType getCoinRoundingType() {
        return coinRoundingType;
    }

    public void setCoinRoundingType(CoinRoundingType coinRoundingType) {
        this.coinRoundingType = coinRoundingType;
    }

    public CoinRoundingMode getCoinRoundingMode() {
        return coinRoundingMode;
    }

    public void setCoinRoundingMode(CoinRoundingMode coinRoundingMode) {
        this.coinRoundingMode = coinRoundingMode;
    }

    public boolean isCashDiscountEnabled() {
        return cashDiscountEnabled;
    }

    public void setCashDiscountEnabled(boolean cashDiscountEnabled) {
        this.cashDiscountEnabled = cashDiscountEnabled;
    }

    public double getCashDiscountPercentage() {
        return cashDiscountPercentage;
    }

    public void setCashDiscountPercentage(double cashDiscountPercentage) {
        this.cashDiscountPercentage = cashDiscountPercentage;
    }
}
