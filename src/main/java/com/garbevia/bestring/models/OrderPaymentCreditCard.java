/*
 * Adds keyed card details to a base payment and parcels them after the base fields.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;

/**
 * A hand-keyed card payment (CREDIT_MANUAL, or a tab's stored card charged as CREDIT_SWIPE).
 */
public class OrderPaymentCreditCard extends OrderPayment {
    private CreditCardInfo creditCardInfo;

    public OrderPaymentCreditCard() {
        super();
        // An empty CreditCardInfo is created up front so callers can fill it in place.
        this.creditCardInfo = new CreditCardInfo();
    }

    protected OrderPaymentCreditCard(Parcel in) {
        super(in);
        // Must come after super(in), mirroring writeToParcel, which writes the card info after
        // every base field.
        creditCardInfo = in.readParcelable(CreditCardInfo.class.getClassLoader());
    }

    public CreditCardInfo getCreditCardInfo() {
        return creditCardInfo;
    }

    public void setCreditCardInfo(CreditCardInfo creditCardInfo) {
        this.creditCardInfo = creditCardInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(creditCardInfo, flags);
    }

    /**
     * Lets an unparcelled card payment come back as this class with its card details, not as a
     * plain OrderPayment.
     */
    public static final Creator<OrderPaymentCreditCard> CREATOR = new Creator<OrderPaymentCreditCard>() {
        @Override
        public OrderPaymentCreditCard createFromParcel(Parcel in) {
            return new OrderPaymentCreditCard(in);
        }

        @Override
        public OrderPaymentCreditCard[] newArray(int size) {
            return new OrderPaymentCreditCard[size];
        }
    };
}
