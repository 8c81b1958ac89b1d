/*
 * Groups the card payment settings of a menu. Manual and swipe entry share the signed attributes
 * type, while chip entry has its own type that adds a device override. A surcharge switch carries
 * its percentage.
 */
package com.garbevia.bestring.models;

/**
 * Credit card settings of a menu: the three ways a card is entered and the surcharge.
 */
public class CreditTenderType {
    private SignedTenderAttributes manual;
    private SignedTenderAttributes swipe;
    /**
     * For the effective chip state, use chip.isLocallyEnabled(context); chip.isEnabled() alone
     * ignores the device preference.
     */
    private CreditChipTenderAttributes chip;
    /**
     * The surcharge percentage stays stored while this is false and is used only when it is true.
     */
    private boolean surchargeEnabled;
    /**
     * Whole-number percent added to card payments when the surcharge is enabled.
     */
    private double surchargePercentage;

    public SignedTenderAttributes getManual() {
        return manual;
    }

    public void setManual(SignedTenderAttributes manual) {
        this.manual = manual;
    }

    public SignedTenderAttributes getSwipe() {
        return swipe;
    }

    public void setSwipe(SignedTenderAttributes swipe) {
        this.swipe = swipe;
    }

    public CreditChipTenderAttributes getChip() {
        return chip;
    }

    public void setChip(CreditChipTenderAttributes chip) {
        this.chip = chip;
    }

    public boolean isSurchargeEnabled() {
        return surchargeEnabled;
    }

    public void setSurchargeEnabled(boolean surchargeEnabled) {
        this.surchargeEnabled = surchargeEnabled;
    }

    public double getSurchargePercentage() {
        return surchargePercentage;
    }

    public void setSurchargePercentage(double surchargePercentage) {
        this.surchargePercentage = surchargePercentage;
    }
}
