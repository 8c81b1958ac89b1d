/*
 * Holds one payment's amounts, tender type and receipt details, and moves it between Android
 * components as a Parcel. The no-argument constructor sets every BigDecimal field to zero. The
 * Parcel constructor and writeToParcel must handle the fields in the same order, because a Parcel
 * is read back by position, not by name. Subclasses extend both halves: they call super first,
 * then write or read one tender-specific Parcelable. Each subclass declares its own CREATOR so
 * that unparcelling rebuilds the right subclass.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.enums.CoinRoundingType;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;

import java.math.BigDecimal;

/**
 * One payment of an order, sent to the server through Gson under these field names. Subclasses
 * add the tender's own details. Every money value starts at zero, so a payment that is only
 * typed (NO_PAYMENT_NEEDED, for example) still sums cleanly.
 */
public class OrderPayment implements Parcelable {

    /**
     * The no-argument constructor leaves this null, so code that switches on the type must handle
     * null for a payment built with new OrderPayment().
     */
    private TenderType type;
    private BigDecimal amount;
    private BigDecimal amountBeforeTip;
    private BigDecimal tip;
    private BigDecimal surchargeAmount;
    /**
     * This is a plain double rather than a BigDecimal, so it is parcelled with writeDouble and
     * readDouble. The constructor leaves it at 0.0.
     */
    private double surchargePercentage;
    private BigDecimal roundUpDonationAmount;
    private BigDecimal changeDue;
    /**
     * The constructor leaves this null, unlike coinRoundedAmount beside it, which starts at zero.
     */
    private CoinRoundingType coinRoundingType;
    private BigDecimal coinRoundedAmount;
    private String email;
    private String signature;
    private Order.SendType sendType;
    private String orderPaymentTabletGeneratedId;
    /**
     * Parcelled with writeParcelable, which accepts null, so a payment without a promotion
     * round-trips with this still null.
     */
    private SponsorLoadedFundsPromotion sponsorLoadedFundsPromotion;

    public OrderPayment() {
        this.amount = BigDecimal.ZERO;
        this.amountBeforeTip = BigDecimal.ZERO;
        this.tip = BigDecimal.ZERO;
        this.surchargeAmount = BigDecimal.ZERO;
        this.roundUpDonationAmount = BigDecimal.ZERO;
        this.changeDue = BigDecimal.ZERO;
        this.coinRoundedAmount = BigDecimal.ZERO;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Subclasses read their own fields
     * after calling this.
     */
    protected OrderPayment(Parcel in) {
        // Each read takes the next value in the Parcel. Adding, removing or reordering a line here
        // without the same change in writeToParcel shifts every later field, so a cast fails or a
        // value lands in the wrong field.
        type = (TenderType) in.readSerializable();
        amount = (BigDecimal) in.readSerializable();
        amountBeforeTip = (BigDecimal) in.readSerializable();
        tip = (BigDecimal) in.readSerializable();
        surchargeAmount = (BigDecimal) in.readSerializable();
        // This must stay readDouble to match writeDouble. Reading it with readSerializable would
        // misread the stream from here on.
        surchargePercentage = in.readDouble();
        roundUpDonationAmount = (BigDecimal) in.readSerializable();
        changeDue = (BigDecimal) in.readSerializable();
        coinRoundingType = (CoinRoundingType) in.readSerializable();
        coinRoundedAmount = (BigDecimal) in.readSerializable();
        email = in.readString();
        signature = in.readString();
        sendType = (Order.SendType) in.readSerializable();
        orderPaymentTabletGeneratedId = in.readString();
        // The class loader lets the Parcel find SponsorLoadedFundsPromotion's CREATOR. A null
        // written here is read back as a null field.
        sponsorLoadedFundsPromotion = in.readParcelable(SponsorLoadedFundsPromotion.class.getClassLoader());
    }

    public TenderType getType() {
        return type;
    }

    public void setType(TenderType type) {
        this.type = type;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountBeforeTip() {
        return amountBeforeTip;
    }

    public void setAmountBeforeTip(BigDecimal amountBeforeTip) {
        this.amountBeforeTip = amountBeforeTip;
    }

    public BigDecimal getTip() {
        return tip;
    }

    public void setTip(BigDecimal tip) {
        this.tip = tip;
    }

    /**
     * What the surcharge is worked out on: the amount before tip plus the tip. For example 20.00
     * and a 3.00 tip give 23.00.
     */
    public BigDecimal getTotalBeforeSurcharge() {
        // Throws NullPointerException if either field was set to null through its setter. The
        // constructor's zero defaults keep it from throwing otherwise.
        return amountBeforeTip.add(tip);
    }

    public BigDecimal getSurchargeAmount() {
        return surchargeAmount;
    }

    public void setSurchargeAmount(BigDecimal surchargeAmount) {
        this.surchargeAmount = surchargeAmount;
    }

    public double getSurchargePercentage() {
        return surchargePercentage;
    }

    public void setSurchargePercentage(double surchargePercentage) {
        this.surchargePercentage = surchargePercentage;
    }

    public BigDecimal getRoundUpDonationAmount() {
        return roundUpDonationAmount;
    }

    public void setRoundUpDonationAmount(BigDecimal roundUpDonationAmount) {
        this.roundUpDonationAmount = roundUpDonationAmount;
    }

    public BigDecimal getChangeDue() {
        return changeDue;
    }

    public void setChangeDue(BigDecimal changeDue) {
        this.changeDue = changeDue;
    }

    public CoinRoundingType getCoinRoundingType() {
        return coinRoundingType;
    }

    public void setCoinRoundingType(CoinRoundingType coinRoundingType) {
        this.coinRoundingType = coinRoundingType;
    }

    public BigDecimal getCoinRoundedAmount() {
        return coinRoundedAmount;
    }

    public void setCoinRoundedAmount(BigDecimal coinRoundedAmount) {
        this.coinRoundedAmount = coinRoundedAmount;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public Order.SendType getSendType() {
        return sendType;
    }

    public void setSendType(Order.SendType sendType) {
        this.sendType = sendType;
    }

    public String getOrderPaymentTabletGeneratedId() {
        return orderPaymentTabletGeneratedId;
    }

    public void setOrderPaymentTabletGeneratedId(String orderPaymentTabletGeneratedId) {
        this.orderPaymentTabletGeneratedId = orderPaymentTabletGeneratedId;
    }

    public SponsorLoadedFundsPromotion getSponsorLoadedFundsPromotion() {
        return sponsorLoadedFundsPromotion;
    }

    public void setSponsorLoadedFundsPromotion(SponsorLoadedFundsPromotion sponsorLoadedFundsPromotion) {
        this.sponsorLoadedFundsPromotion = sponsorLoadedFundsPromotion;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * The write order here is the read order in OrderPayment(Parcel). Subclasses write their own
     * fields after calling this.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(type);
        dest.writeSerializable(amount);
        dest.writeSerializable(amountBeforeTip);
        dest.writeSerializable(tip);
        dest.writeSerializable(surchargeAmount);
        // Kept at the same position as readDouble in the Parcel constructor.
        dest.writeDouble(surchargePercentage);
        dest.writeSerializable(roundUpDonationAmount);
        dest.writeSerializable(changeDue);
        dest.writeSerializable(coinRoundingType);
        dest.writeSerializable(coinRoundedAmount);
        dest.writeString(email);
        dest.writeString(signature);
        dest.writeSerializable(sendType);
        dest.writeString(orderPaymentTabletGeneratedId);
        // The promotion is written last in the base part, so subclass data always follows it in
        // the stream.
        dest.writeParcelable(sponsorLoadedFundsPromotion, flags);
    }

    /**
     * readParcelable finds CREATOR on the class name written with the object, so a subclass parcel
     * is rebuilt by that subclass's own CREATOR. This one builds only a plain OrderPayment.
     */
    public static final Creator<OrderPayment> CREATOR = new Creator<OrderPayment>() {
        @Override
        public OrderPayment createFromParcel(Parcel in) {
            return new OrderPayment(in);
        }

        @Override
        public OrderPayment[] newArray(int size) {
            return new OrderPayment[size];
        }
    };
}
