/*
 * Wraps any order payment in one parcelable type that cloud tab bodies can carry. The copy
 * constructor copies the shared amounts through the OrderPayment setters, then picks the tender
 * details by the source's concrete class. The Parcel constructor and writeToParcel move the same
 * fields through a Parcel in one fixed order, after the superclass's own fields. The id and the
 * discount information are filled only from another CloudTabPayment, from a Parcel, or through
 * setId.
 */
package com.garbevia.bestring.models.cloudtabs;

import android.os.Parcel;

import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.EMVData;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.OpenLoopInformation;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentAnywhereCommerce;
import com.garbevia.bestring.models.OrderPaymentCreditCard;
import com.garbevia.bestring.models.OrderPaymentEMV;
import com.garbevia.bestring.models.OrderPaymentOpenLoop;

/**
 * A payment of a cloud tab as sent to the server. One class stands for every tender, so the
 * tender details of the payment it is built from (keyed card, swipe, chip read or open loop) sit
 * side by side and only the one that applies is set. id is the server's id of a payment it
 * already stores, 0 for a new one.
 */
public class CloudTabPayment extends OrderPayment {

    private long id;
    private CreditCardInfo creditCardInfo;
    private EmvSwipeData emvSwipeData;
    private EMVData emvData;
    private OpenLoopInformation openLoopInformation;
    /**
     * Set by the server on a payment that stands for a multi-product discount.
     */
    private MultiProductDiscountInformation multiProductDiscountInformation;

    public CloudTabPayment() {
        super();
    }

    /**
     * Copies the payment as it is now, with the details of its tender. Later changes to the
     * original do not reach the copy.
     */
    public CloudTabPayment(OrderPayment payment) {
        super();
        // Only these shared fields are taken from the source; any other OrderPayment field keeps
        // the value super() gives it.
        setType(payment.getType());
        setAmount(payment.getAmount());
        setAmountBeforeTip(payment.getAmountBeforeTip());
        setTip(payment.getTip());
        setSurchargeAmount(payment.getSurchargeAmount());
        setSurchargePercentage(payment.getSurchargePercentage());
        setRoundUpDonationAmount(payment.getRoundUpDonationAmount());
        setChangeDue(payment.getChangeDue());
        setCoinRoundingType(payment.getCoinRoundingType());
        setCoinRoundedAmount(payment.getCoinRoundedAmount());
        setEmail(payment.getEmail());
        setSignature(payment.getSignature());
        setSendType(payment.getSendType());
        setOrderPaymentTabletGeneratedId(payment.getOrderPaymentTabletGeneratedId());
        setSponsorLoadedFundsPromotion(payment.getSponsorLoadedFundsPromotion());

        // At most one branch runs, so a known tender fills exactly one tender field, and any other
        // OrderPayment subclass fills none and keeps id 0.
        if (payment instanceof OrderPaymentCreditCard) {
            creditCardInfo = ((OrderPaymentCreditCard) payment).getCreditCardInfo();
        } else if (payment instanceof OrderPaymentAnywhereCommerce) {
            emvSwipeData = ((OrderPaymentAnywhereCommerce) payment).getEmvSwipeData();
        } else if (payment instanceof OrderPaymentEMV) {
            emvData = ((OrderPaymentEMV) payment).getEmvData();
        } else if (payment instanceof OrderPaymentOpenLoop) {
            openLoopInformation = ((OrderPaymentOpenLoop) payment).getOpenLoopInformation();
        } else if (payment instanceof CloudTabPayment) {
            // Copying another CloudTabPayment brings over all its tender fields, id and discount
            // information, so wrapping such a payment again keeps everything the copy carries.
            CloudTabPayment other = (CloudTabPayment) payment;
            id = other.id;
            creditCardInfo = other.creditCardInfo;
            emvSwipeData = other.emvSwipeData;
            emvData = other.emvData;
            openLoopInformation = other.openLoopInformation;
            multiProductDiscountInformation = other.multiProductDiscountInformation;
        }
    }

    protected CloudTabPayment(Parcel in) {
        // super(in) must read first because writeToParcel writes the OrderPayment fields first;
        // every read below follows the write order, so a change on one side must be made on the
        // other.
        super(in);
        id = in.readLong();
        // readParcelable returns null where writeParcelable wrote a null, so unset tender fields
        // come back null.
        creditCardInfo = in.readParcelable(CreditCardInfo.class.getClassLoader());
        emvSwipeData = in.readParcelable(EmvSwipeData.class.getClassLoader());
        emvData = in.readParcelable(EMVData.class.getClassLoader());
        openLoopInformation = in.readParcelable(OpenLoopInformation.class.getClassLoader());
        // The int is a presence flag: when it is 0 no string was written, so none may be read.
        if (in.readInt() != 0) {
            multiProductDiscountInformation = new MultiProductDiscountInformation(in.readString());
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public CreditCardInfo getCreditCardInfo() {
        return creditCardInfo;
    }

    public EmvSwipeData getEmvSwipeData() {
        return emvSwipeData;
    }

    public void setEmvSwipeData(EmvSwipeData emvSwipeData) {
        this.emvSwipeData = emvSwipeData;
    }

    public EMVData getEmvData() {
        return emvData;
    }

    public OpenLoopInformation getOpenLoopInformation() {
        return openLoopInformation;
    }

    public MultiProductDiscountInformation getMultiProductDiscountInformation() {
        return multiProductDiscountInformation;
    }

    /**
     * Written after the OrderPayment fields, in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        dest.writeParcelable(creditCardInfo, flags);
        dest.writeParcelable(emvSwipeData, flags);
        dest.writeParcelable(emvData, flags);
        dest.writeParcelable(openLoopInformation, flags);
        // The 1/0 flag lets the reader tell a missing discount from a present one; only the
        // promotion name is written, and it is all the object holds.
        dest.writeInt(multiProductDiscountInformation != null ? 1 : 0);
        if (multiProductDiscountInformation != null) {
            dest.writeString(multiProductDiscountInformation.getPromotionName());
        }
    }

    /**
     * Android needs this public static CREATOR to rebuild a payment from a Parcel, which it does
     * through the Parcel constructor.
     */
    public static final Creator<CloudTabPayment> CREATOR = new Creator<CloudTabPayment>() {
        @Override
        public CloudTabPayment createFromParcel(Parcel in) {
            return new CloudTabPayment(in);
        }

        @Override
        public CloudTabPayment[] newArray(int size) {
            return new CloudTabPayment[size];
        }
    };

    /**
     * The promotion a multi-product discount payment comes from.
     */
    public static class MultiProductDiscountInformation {

        private String promotionName;

        /**
         * For Gson.
         */
        private MultiProductDiscountInformation() {
        }

        /**
         * Package-private, so outside this package the object comes only from a Parcel read here
         * or from Gson through the private constructor.
         */
        MultiProductDiscountInformation(String promotionName) {
            this.promotionName = promotionName;
        }

        public String getPromotionName() {
            return promotionName;
        }
    }
}
