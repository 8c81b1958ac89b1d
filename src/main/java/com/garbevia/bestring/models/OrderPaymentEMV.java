/*
 * Adds the reader's EMV data to a base payment and parcels it after the base fields.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;

/**
 * A chip (CREDIT_DIP) or contactless (CREDIT_TAP) payment, carrying the reader's online message.
 */
public class OrderPaymentEMV extends OrderPayment {
    private EMVData emvData;

    public OrderPaymentEMV() {
        super();
        // Callers get an empty EMVData to fill rather than null.
        this.emvData = new EMVData();
    }

    protected OrderPaymentEMV(Parcel in) {
        super(in);
        // Reads the one value that writeToParcel appends after the base fields, so it must follow
        // super(in).
        emvData = in.readParcelable(EMVData.class.getClassLoader());
    }

    public EMVData getEmvData() {
        return emvData;
    }

    public void setEmvData(EMVData emvData) {
        this.emvData = emvData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(emvData, flags);
    }

    /**
     * Rebuilds this subclass with its EMV data when the Parcel names this class.
     */
    public static final Creator<OrderPaymentEMV> CREATOR = new Creator<OrderPaymentEMV>() {
        @Override
        public OrderPaymentEMV createFromParcel(Parcel in) {
            return new OrderPaymentEMV(in);
        }

        @Override
        public OrderPaymentEMV[] newArray(int size) {
            return new OrderPaymentEMV[size];
        }
    };
}
