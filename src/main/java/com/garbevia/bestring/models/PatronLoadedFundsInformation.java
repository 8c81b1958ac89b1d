/*
 * Carries the tag and funds record ids, with the uid and PIN, across Parcels. The Parcel
 * constructor reads the four fields in exactly the order writeToParcel writes them.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which wristband balance a patron loaded funds payment draws on: the tag, its uid and PIN, and
 * the funds record whose balance goes down once the order is approved.
 */
public class PatronLoadedFundsInformation implements Parcelable {
    /**
     * Both ids are primitives, so an unset id reads as 0 rather than null.
     */
    private long cashlessTagId;
    private long patronLoadedFundsId;
    private String uid;
    /**
     * Only a setter is provided; in this class the value is read only by writeToParcel.
     */
    private String pin;

    public PatronLoadedFundsInformation() {}

    protected PatronLoadedFundsInformation(Parcel in) {
        // Two readLongs, then two readStrings. Swapping either pair would quietly exchange two
        // values of the same type instead of failing.
        cashlessTagId = in.readLong();
        patronLoadedFundsId = in.readLong();
        uid = in.readString();
        pin = in.readString();
    }

    public void setCashlessTagId(long cashlessTagId) {
        this.cashlessTagId = cashlessTagId;
    }

    public long getPatronLoadedFundsId() {
        return patronLoadedFundsId;
    }

    public void setPatronLoadedFundsId(long patronLoadedFundsId) {
        this.patronLoadedFundsId = patronLoadedFundsId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(cashlessTagId);
        dest.writeLong(patronLoadedFundsId);
        dest.writeString(uid);
        // writeString accepts null, so an unset uid or PIN comes back as null.
        dest.writeString(pin);
    }

    public static final Creator<PatronLoadedFundsInformation> CREATOR = new Creator<PatronLoadedFundsInformation>() {
        @Override
        public PatronLoadedFundsInformation createFromParcel(Parcel in) {
            return new PatronLoadedFundsInformation(in);
        }

        @Override
        public PatronLoadedFundsInformation[] newArray(int size) {
            return new PatronLoadedFundsInformation[size];
        }
    };
}
