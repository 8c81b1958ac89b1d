/*
 * Carries wristband payment details between Android components as a Parcelable. The protected
 * constructor reads the four fields in exactly the order writeToParcel writes them, and CREATOR
 * hands that constructor to the framework.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which wristband an open loop payment charges: the tag, its uid and PIN, and the patron's stored
 * card profile the server charges.
 */
public class OpenLoopInformation implements Parcelable {
    /**
     * Primitive longs, so an unset tag or profile id is 0 rather than null.
     */
    private long cashlessTagId;
    private String uid;
    private String pin;
    private long patronCreditCardPaymentProfileId;

    public OpenLoopInformation() {}

    /**
     * Reads tag id, uid, PIN and profile id in that order; changing the order on one side only
     * would shift every later field.
     */
    protected OpenLoopInformation(Parcel in) {
        cashlessTagId = in.readLong();
        uid = in.readString();
        pin = in.readString();
        patronCreditCardPaymentProfileId = in.readLong();
    }

    /**
     * The tag id and profile id have setters but no getters; within this class only writeToParcel
     * reads them.
     */
    public void setCashlessTagId(long cashlessTagId) {
        this.cashlessTagId = cashlessTagId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setPatronCreditCardPaymentProfileId(long patronCreditCardPaymentProfileId) {
        this.patronCreditCardPaymentProfileId = patronCreditCardPaymentProfileId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(cashlessTagId);
        dest.writeString(uid);
        dest.writeString(pin);
        dest.writeLong(patronCreditCardPaymentProfileId);
    }

    public static final Creator<OpenLoopInformation> CREATOR = new Creator<OpenLoopInformation>() {
        @Override
        public OpenLoopInformation createFromParcel(Parcel in) {
            return new OpenLoopInformation(in);
        }

        @Override
        public OpenLoopInformation[] newArray(int size) {
            return new OpenLoopInformation[size];
        }
    };
}
