/*
 * Model of a stored payment that can also pass between Android components as a Parcelable. The
 * protected constructor reads the fields in exactly the order writeToParcel writes them, and
 * CREATOR hands that constructor to the framework. A new field therefore has to go in at the same
 * position on both sides. The tender, amount and sponsor id travel through writeSerializable,
 * which keeps a null; strings use writeString, which also keeps null.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.enums.TenderType;

import java.math.BigDecimal;

/**
 * One payment of a past order, reduced to what the history screens show and search by: tender,
 * amount, email, signature, the cardholder's name and last four digits, the wristband uid and the
 * sponsor. It refers to its order by the order's string id.
 */
public class HistoricalOrderPayment extends BaseModel implements Parcelable {
    private String historicalOrderId;
    private TenderType type;
    private BigDecimal amount;
    private String email;
    private String signature;
    private String creditCardName;
    private String creditCardLastFour;
    private String uid;
    private Long sponsorId;
    private String sponsorName;

    public HistoricalOrderPayment() {}

    /**
     * Each read takes the next value of the sequence writeToParcel produced, starting with the id
     * stored through BaseModel.
     */
    protected HistoricalOrderPayment(Parcel in) {
        setId(in.readLong());
        historicalOrderId = in.readString();
        // The enum and the BigDecimal come back as Serializable and are cast, so a null written on
        // the other side comes back as null.
        type = (TenderType) in.readSerializable();
        amount = (BigDecimal) in.readSerializable();
        email = in.readString();
        signature = in.readString();
        creditCardName = in.readString();
        creditCardLastFour = in.readString();
        uid = in.readString();
        // Read as a serializable object rather than with readLong, so a payment without a sponsor
        // keeps a null id instead of becoming 0.
        sponsorId = (Long) in.readSerializable();
        sponsorName = in.readString();
    }

    public String getHistoricalOrderId() {
        return historicalOrderId;
    }

    public void setHistoricalOrderId(String historicalOrderId) {
        this.historicalOrderId = historicalOrderId;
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

    public String getCreditCardName() {
        return creditCardName;
    }

    public void setCreditCardName(String creditCardName) {
        this.creditCardName = creditCardName;
    }

    public String getCreditCardLastFour() {
        return creditCardLastFour;
    }

    public void setCreditCardLastFour(String creditCardLastFour) {
        this.creditCardLastFour = creditCardLastFour;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Null when the payment has no sponsor.
     */
    public Long getSponsorId() {
        return sponsorId;
    }

    public void setSponsorId(Long sponsorId) {
        this.sponsorId = sponsorId;
    }

    public String getSponsorName() {
        return sponsorName;
    }

    public void setSponsorName(String sponsorName) {
        this.sponsorName = sponsorName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the id first and the sponsor name last, the same sequence the parcel constructor
        // reads.
        dest.writeLong(getId());
        dest.writeString(historicalOrderId);
        dest.writeSerializable(type);
        dest.writeSerializable(amount);
        dest.writeString(email);
        dest.writeString(signature);
        dest.writeString(creditCardName);
        dest.writeString(creditCardLastFour);
        dest.writeString(uid);
        dest.writeSerializable(sponsorId);
        dest.writeString(sponsorName);
    }

    /**
     * Android looks this static field up by name to rebuild payments from a parcel, and calls
     * newArray for typed arrays of them.
     */
    public static final Creator<HistoricalOrderPayment> CREATOR = new Creator<HistoricalOrderPayment>() {
        @Override
        public HistoricalOrderPayment createFromParcel(Parcel in) {
            return new HistoricalOrderPayment(in);
        }

        @Override
        public HistoricalOrderPayment[] newArray(int size) {
            return new HistoricalOrderPayment[size];
        }
    };
}
