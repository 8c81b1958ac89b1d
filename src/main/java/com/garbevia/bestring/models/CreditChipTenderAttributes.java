/*
 * Holds the menu's chip setting, an on/off flag with a card validation method, and works out the
 * effective on/off for this device. isLocallyEnabled reads a per-device preference that can force
 * chip on or off, and the menu's flag decides only when the preference does not. The override
 * touches only on/off; validationMethod always comes from the menu.
 */
package com.garbevia.bestring.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbevia.bestring.enums.ChipCardValidationType;

/**
 * Chip (EMV) credit settings of a menu. The device can override whether chip is used here.
 */
public class CreditChipTenderAttributes {
    private boolean enabled;
    private ChipCardValidationType validationMethod;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ChipCardValidationType getValidationMethod() {
        return validationMethod;
    }

    public void setValidationMethod(ChipCardValidationType validationMethod) {
        this.validationMethod = validationMethod;
    }

    /**
     * Whether this device takes chip cards. The EMV setup preference is an index into
     * R.array.emv_setup_options: 1 turns chip on and 2 turns it off for this device, while 0 (never
     * set, or cleared by a menu sync) and any other value follow the menu's own setting.
     */
    public boolean isLocallyEnabled(Context context) {
        // The preference is read on every call, so a change to the EMV setup takes effect on the
        // next check without reloading the menu.
        SharedPreferences sharedPref = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        switch (sharedPref.getInt("com.garbevia.bestring.pref.EMV_SETUP", 0)) {
            case 1:
                return true;
            case 2:
                return false;
            case 0:
            default:
                return enabled;
        }
    }
}
