/*
 * Adds a surcharge switch and rate and an RFID reader switch to the signature settings inherited
 * from SignedTenderAttributes, with plain accessors only.
 */
package com.garbevia.bestring.models;

/**
 * Open loop (cashless card linked to a payment profile) settings of a menu.
 */
public class OpenLoopTenderType extends SignedTenderAttributes {
    private boolean surchargeEnabled;
    /**
     * 0.0 by default and not tied to surchargeEnabled, so a rate can be stored while the surcharge
     * is switched off.
     */
    private double surchargePercentage;
    /**
     * Set when the menu wants the RFID reader of this device left unused.
     */
    private boolean rfidReaderDisabled;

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

    public boolean isRfidReaderDisabled() {
        return rfidReaderDisabled;
    }

    public void setRfidReaderDisabled(boolean rfidReaderDisabled) {
        this.rfidReaderDisabled = rfidReaderDisabled;
    }
}
