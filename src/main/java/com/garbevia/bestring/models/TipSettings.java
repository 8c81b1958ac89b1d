/*
 * Holds a menu's tip screen switches and the values for its amount and percentage buttons, and
 * carries them between Android components as a Parcelable. writeToParcel sends the four switches
 * as ints and then the two arrays. The Parcel constructor reads them back in that same order, and
 * CREATOR hands that constructor to the framework. Within this class only the Parcel constructor
 * sets the fields; the getters read them.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Tip screen settings of a menu. The three amount and three percentage buttons take their values
 * from the arrays; TipDialog falls back to its defaults unless an array holds exactly three.
 */
public class TipSettings implements Parcelable {
    private boolean enabled;
    private boolean amountButtonsEnabled;
    private boolean percentageButtonsEnabled;
    private boolean manualEntryButtonsEnabled;
    /**
     * Whole currency units, e.g. {1, 2, 5}.
     */
    private int[] amountValues;
    /**
     * Whole-number percents, e.g. {15, 18, 20}.
     */
    private int[] percentageValues;

    /**
     * Leaves every switch false and both arrays null.
     */
    public TipSettings() {
    }

    /**
     * Read order must mirror writeToParcel. A null array comes back null.
     */
    protected TipSettings(Parcel in) {
        // Any non-zero int reads as true, matching the 1 or 0 written by writeToParcel.
        this.enabled = in.readInt() != 0;
        this.amountButtonsEnabled = in.readInt() != 0;
        this.percentageButtonsEnabled = in.readInt() != 0;
        this.manualEntryButtonsEnabled = in.readInt() != 0;
        this.amountValues = in.createIntArray();
        this.percentageValues = in.createIntArray();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAmountButtonsEnabled() {
        return amountButtonsEnabled;
    }

    public boolean isPercentageButtonsEnabled() {
        return percentageButtonsEnabled;
    }

    public boolean isManualEntryButtonsEnabled() {
        return manualEntryButtonsEnabled;
    }

    /**
     * Returns the array itself, not a copy, so writing into it changes these settings.
     */
    public int[] getAmountValues() {
        return amountValues;
    }

    public int[] getPercentageValues() {
        return percentageValues;
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean goes out as 1 for true or 0 for false.
        dest.writeInt(this.enabled ? 1 : 0);
        dest.writeInt(this.amountButtonsEnabled ? 1 : 0);
        dest.writeInt(this.percentageButtonsEnabled ? 1 : 0);
        dest.writeInt(this.manualEntryButtonsEnabled ? 1 : 0);
        // writeIntArray writes the length before the values, and -1 for null, which lets
        // createIntArray rebuild either the array or null.
        dest.writeIntArray(this.amountValues);
        dest.writeIntArray(this.percentageValues);
    }

    /**
     * The framework calls createFromParcel to rebuild a TipSettings and newArray to size typed
     * arrays of them.
     */
    public static final Creator<TipSettings> CREATOR = new Creator<TipSettings>() {
        @Override
        public TipSettings createFromParcel(Parcel source) {
            return new TipSettings(source);
        }

        @Override
        public TipSettings[] newArray(int size) {
            return new TipSettings[size];
        }
    };
}
