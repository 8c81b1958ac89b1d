/*
 * Pairs a patron-loaded-funds payment with the balance record it draws on, plus the scanned tag,
 * which is kept only in memory. Only the information object travels in the Parcel, after the base
 * fields.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;

import com.garbevia.bestring.models.cashless.CashlessTag;

/**
 * A payment from the balance the patron loaded on a wristband (PATRON_LOADED_FUNDS).
 */
public class OrderPaymentPatronLoadedFunds extends OrderPayment {
    /**
     * There is no setter. The instance made by the constructor is filled in place through
     * getPatronLoadedFundsInformation.
     */
    private PatronLoadedFundsInformation patronLoadedFundsInformation;

    /**
     * The scanned tag, kept on the tablet for the PIN check and the balance split. It is neither
     * sent to the server nor parcelled; the information object carries what the server needs.
     */
    private transient CashlessTag cashlessTag;

    public OrderPaymentPatronLoadedFunds() {
        super();
        this.patronLoadedFundsInformation = new PatronLoadedFundsInformation();
    }

    protected OrderPaymentPatronLoadedFunds(Parcel in) {
        super(in);
        // Only the information object is read back. cashlessTag is not in the Parcel, so after a
        // round trip it is null until setCashlessTag is called again.
        patronLoadedFundsInformation = in.readParcelable(PatronLoadedFundsInformation.class.getClassLoader());
    }

    public PatronLoadedFundsInformation getPatronLoadedFundsInformation() {
        return patronLoadedFundsInformation;
    }

    public CashlessTag getCashlessTag() {
        return cashlessTag;
    }

    public void setCashlessTag(CashlessTag cashlessTag) {
        this.cashlessTag = cashlessTag;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Writes the information object after the base fields, in the order the Parcel constructor
        // reads it. cashlessTag is left out.
        dest.writeParcelable(patronLoadedFundsInformation, flags);
    }

    public static final Creator<OrderPaymentPatronLoadedFunds> CREATOR = new Creator<OrderPaymentPatronLoadedFunds>() {
        @Override
        public OrderPaymentPatronLoadedFunds createFromParcel(Parcel in) {
            return new OrderPaymentPatronLoadedFunds(in);
        }

        @Override
        public OrderPaymentPatronLoadedFunds[] newArray(int size) {
            return new OrderPaymentPatronLoadedFunds[size];
        }
    };
}
