/*
 * Carries the result of a chip or contactless read between screens as a Parcelable and on to the
 * server. The encrypted message and KSN are opaque here and only passed along. The masked PAN,
 * card type, two-digit expiry and PAN capture method stay readable after those two are cleared.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.PANCaptureMethod;

/**
 * What a chip or tap read hands to the server: the reader's encrypted online message (Base64) and
 * its KSN, plus the masked PAN, card type and expiry kept in clear for local records. OrderManager
 * clears the encrypted message and KSN before an order goes to history.
 */
public class EMVData implements Parcelable {
    private String encOnlineMessage;
    /**
     * Key serial number that goes with encOnlineMessage.
     */
    private String onlineMessageKsn;
    /**
     * PAN as masked by the reader; this class does no masking of its own.
     */
    private String maskedPAN;
    private CreditCardType type;
    private String expirationMonth;
    private String expirationYear;
    /**
     * How the PAN was captured; read back with readSerializable, so a null value survives the
     * Parcel round trip.
     */
    private PANCaptureMethod panCaptureMethod;

    public EMVData() {}

    /**
     * Mirrors writeToParcel field by field; the two enums use readSerializable, so a null value
     * comes back as null.
     */
    protected EMVData(Parcel in) {
        encOnlineMessage = in.readString();
        onlineMessageKsn = in.readString();
        maskedPAN = in.readString();
        type = (CreditCardType) in.readSerializable();
        expirationMonth = in.readString();
        expirationYear = in.readString();
        panCaptureMethod = (PANCaptureMethod) in.readSerializable();
    }

    public String getEncOnlineMessage() {
        return encOnlineMessage;
    }

    public void setEncOnlineMessage(String encOnlineMessage) {
        this.encOnlineMessage = encOnlineMessage;
    }

    public String getOnlineMessageKsn() {
        return onlineMessageKsn;
    }

    public void setOnlineMessageKsn(String onlineMessageKsn) {
        this.onlineMessageKsn = onlineMessageKsn;
    }

    public String getMaskedPAN() {
        return maskedPAN;
    }

    public void setMaskedPAN(String maskedPAN) {
        this.maskedPAN = maskedPAN;
    }

    public CreditCardType getType() {
        return type;
    }

    public void setType(CreditCardType type) {
        this.type = type;
    }

    /**
     * Two digits, "01" to "12".
     */
    public String getExpirationMonth() {
        return expirationMonth;
    }

    public void setExpirationMonth(String expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    /**
     * Two digits, for example "27".
     */
    public String getExpirationYear() {
        return expirationYear;
    }

    public void setExpirationYear(String expirationYear) {
        this.expirationYear = expirationYear;
    }

    public PANCaptureMethod getPanCaptureMethod() {
        return panCaptureMethod;
    }

    public void setPanCaptureMethod(PANCaptureMethod panCaptureMethod) {
        this.panCaptureMethod = panCaptureMethod;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Inserting a field after encOnlineMessage here alone would make the constructor read it
        // as the KSN and shift every later field by one.
        dest.writeString(encOnlineMessage);
        dest.writeString(onlineMessageKsn);
        dest.writeString(maskedPAN);
        dest.writeSerializable(type);
        dest.writeString(expirationMonth);
        dest.writeString(expirationYear);
        dest.writeSerializable(panCaptureMethod);
    }

    /**
     * Android finds this static field by name when unparcelling.
     */
    public static final Creator<EMVData> CREATOR = new Creator<EMVData>() {
        @Override
        public EMVData createFromParcel(Parcel in) {
            return new EMVData(in);
        }

        @Override
        public EMVData[] newArray(int size) {
            return new EMVData[size];
        }
    };
}
