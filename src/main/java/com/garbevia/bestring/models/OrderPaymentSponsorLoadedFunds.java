/*
 * Pairs a sponsor-covered payment with the sponsor funds record it draws on, plus the scanned tag,
 * which is kept only in memory. The information object travels in the Parcel after the base
 * fields; the tag does not.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;

import com.garbevia.bestring.models.cashless.CashlessTag;

/**
 * A payment a sponsor covers (SPONSOR_LOADED_FUNDS): either funds a sponsor loaded on a wristband,
 * or an on-usage promotion paid by its sponsor.
 */
public class OrderPaymentSponsorLoadedFunds extends OrderPayment {
    /**
     * The constructor starts this as an empty object. Unlike the patron variant, it can also be
     * replaced through its setter.
     */
    private SponsorLoadedFundsInformation sponsorLoadedFundsInformation;

    /**
     * The scanned tag, kept on the tablet for the PIN check and the balance split. It is neither
     * sent to the server nor parcelled; the information object carries what the server needs.
     */
    private transient CashlessTag cashlessTag;

    public OrderPaymentSponsorLoadedFunds() {
        super();
        this.sponsorLoadedFundsInformation = new SponsorLoadedFundsInformation();
    }

    protected OrderPaymentSponsorLoadedFunds(Parcel in) {
        super(in);
        // cashlessTag is not read here, so an unparcelled payment has a null tag until
        // setCashlessTag is called.
        sponsorLoadedFundsInformation = in.readParcelable(SponsorLoadedFundsInformation.class.getClassLoader());
    }

    public SponsorLoadedFundsInformation getSponsorLoadedFundsInformation() {
        return sponsorLoadedFundsInformation;
    }

    public void setSponsorLoadedFundsInformation(SponsorLoadedFundsInformation sponsorLoadedFundsInformation) {
        this.sponsorLoadedFundsInformation = sponsorLoadedFundsInformation;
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
        // Written after the base fields to match the Parcel constructor's read order.
        dest.writeParcelable(sponsorLoadedFundsInformation, flags);
    }

    /**
     * Needed so an unparcelled sponsor payment comes back as this class with its information
     * object.
     */
    public static final Creator<OrderPaymentSponsorLoadedFunds> CREATOR = new Creator<OrderPaymentSponsorLoadedFunds>() {
        @Override
        public OrderPaymentSponsorLoadedFunds createFromParcel(Parcel in) {
            return new OrderPaymentSponsorLoadedFunds(in);
        }

        @Override
        public OrderPaymentSponsorLoadedFunds[] newArray(int size) {
            return new OrderPaymentSponsorLoadedFunds[size];
        }
    };
}
