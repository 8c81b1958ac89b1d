/*
 * Pairs a CustomFee definition with the concrete amount it adds to one order, and carries both
 * across a Parcel. The parcel layout is all of the parent's fields followed by feeAmount, so
 * writeToParcel and the Parcel constructor must keep that order.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class AppliedCustomFee extends CustomFee implements Parcelable {

    /**
     * Fee amount to be added to the order
     */
    private BigDecimal feeAmount;

    public AppliedCustomFee() {}

    /**
     * Copies every field of the given fee through the parent constructor. getEnabled and
     * getDeleted are unboxed there, so a fee whose enabled or deleted flag is null throws
     * NullPointerException.
     */
    public AppliedCustomFee(CustomFee customFee, BigDecimal feeAmount) {
        super(customFee.getId(),
                customFee.getName(),
                customFee.getType(),
                customFee.getAppliesTo(),
                customFee.getValue(),
                customFee.isTaxable(),
                customFee.getEnabled(),
                customFee.getDeleted(),
                customFee.getLocationGroupId(),
                customFee.getPaymentType());
        this.feeAmount = feeAmount;
    }

    public AppliedCustomFee(Parcel in) {
        super(in);
        // Read after super(in) so the stream position matches writeToParcel, which writes
        // feeAmount after the parent's fields.
        this.feeAmount = (BigDecimal) in.readSerializable();
    }
    public BigDecimal getFeeAmount() {
        return feeAmount;
    }

    public void setFeeAmount(BigDecimal feeAmount) {
        this.feeAmount = feeAmount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(this.feeAmount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppliedCustomFee> CREATOR = new Creator<AppliedCustomFee>() {
        @Override
        public AppliedCustomFee createFromParcel(Parcel source) {
            return new AppliedCustomFee(source);
        }

        @Override
        public AppliedCustomFee[] newArray(int size) {
            return new AppliedCustomFee[size];
        }
    };
}
