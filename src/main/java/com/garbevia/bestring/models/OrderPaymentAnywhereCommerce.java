/*
 * Adds the card reader's swipe data to a base payment and carries it across Parcels after the base
 * fields.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;

/**
 * A magnetic swipe on the card reader (CREDIT_SWIPE), carrying the reader's swipe data.
 */
public class OrderPaymentAnywhereCommerce extends OrderPayment {
    private EmvSwipeData emvSwipeData;

    public OrderPaymentAnywhereCommerce() {
        super();
        // Starts with an empty EmvSwipeData so callers can fill it without a null check.
        this.emvSwipeData = new EmvSwipeData();
    }

    protected OrderPaymentAnywhereCommerce(Parcel in) {
        super(in);
        // Read after super(in) because writeToParcel appends it after the base fields.
        emvSwipeData = in.readParcelable(EmvSwipeData.class.getClassLoader());
    }

    public EmvSwipeData getEmvSwipeData() {
        return emvSwipeData;
    }

    public void setEmvSwipeData(EmvSwipeData emvSwipeData) {
        this.emvSwipeData = emvSwipeData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(emvSwipeData, flags);
    }

    /**
     * Needed so readParcelable rebuilds this subclass with its swipe data, not a plain
     * OrderPayment.
     */
    public static final Creator<OrderPaymentAnywhereCommerce> CREATOR = new Creator<OrderPaymentAnywhereCommerce>() {
        @Override
        public OrderPaymentAnywhereCommerce createFromParcel(Parcel in) {
            return new OrderPaymentAnywhereCommerce(in);
        }

        @Override
        public OrderPaymentAnywhereCommerce[] newArray(int size) {
            return new OrderPaymentAnywhereCommerce[size];
        }
    };
}
