/*
 * Carries the payer details of a sponsor loaded funds payment between Android components as a
 * Parcelable. A Parcel has no field names, so writeToParcel and the Parcel constructor must handle
 * the six fields in the same order and with the same types. The boolean travels as an int, 1 for
 * true and 0 for false. CREATOR is the entry Android uses to rebuild the object from a Parcel.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Who pays a sponsor loaded funds payment. For funds loaded on a wristband it names the funds
 * record, the sponsor and the tag; for an on-usage promotion payment the sponsor id is the
 * promotion id and onUsageTriggered is set.
 */
public class SponsorLoadedFundsInformation implements Parcelable {
    private long sponsorLoadedFundsId;
    private long sponsorId;
    private String sponsorName;
    private long cashlessTagId;
    private String uid;
    private boolean onUsageTriggered;

    public SponsorLoadedFundsInformation() {}

    /**
     * Reads in exactly the order writeToParcel writes. A new field must be added at the same
     * position in both methods, or every later field is read from the wrong bytes.
     */
    protected SponsorLoadedFundsInformation(Parcel in) {
        sponsorLoadedFundsId = in.readLong();
        sponsorId = in.readLong();
        sponsorName = in.readString();
        cashlessTagId = in.readLong();
        uid = in.readString();
        // Any nonzero int reads as true.
        onUsageTriggered = in.readInt() != 0;
    }

    public long getSponsorLoadedFundsId() {
        return sponsorLoadedFundsId;
    }

    public void setSponsorLoadedFundsId(long sponsorLoadedFundsId) {
        this.sponsorLoadedFundsId = sponsorLoadedFundsId;
    }

    public long getSponsorId() {
        return sponsorId;
    }

    public void setSponsorId(long sponsorId) {
        this.sponsorId = sponsorId;
    }

    public String getSponsorName() {
        return sponsorName;
    }

    public void setSponsorName(String sponsorName) {
        this.sponsorName = sponsorName;
    }

    public long getCashlessTagId() {
        return cashlessTagId;
    }

    public void setCashlessTagId(long cashlessTagId) {
        this.cashlessTagId = cashlessTagId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setOnUsageTriggered(boolean onUsageTriggered) {
        this.onUsageTriggered = onUsageTriggered;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sponsorLoadedFundsId);
        dest.writeLong(sponsorId);
        dest.writeString(sponsorName);
        dest.writeLong(cashlessTagId);
        dest.writeString(uid);
        dest.writeInt(onUsageTriggered ? 1 : 0);
    }

    /**
     * Android finds this static field by name to rebuild the object; newArray backs typed arrays
     * of it.
     */
    public static final Creator<SponsorLoadedFundsInformation> CREATOR = new Creator<SponsorLoadedFundsInformation>() {
        @Override
        public SponsorLoadedFundsInformation createFromParcel(Parcel in) {
            return new SponsorLoadedFundsInformation(in);
        }

        @Override
        public SponsorLoadedFundsInformation[] newArray(int size) {
            return new SponsorLoadedFundsInformation[size];
        }
    };
}
