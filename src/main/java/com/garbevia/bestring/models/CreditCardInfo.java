/*
 * Carries a card typed in by hand between screens as a Parcelable and turns its encrypted fields
 * into display text. The setters and getters move only ciphertext. Each display method calls
 * decrypt, which returns null for a null or empty value or on a Keyczar failure. Each display
 * method then falls back: masked X's for the number, an empty string for the name or expiry, and
 * no exception reaches the caller.
 */
package com.garbevia.bestring.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.CreditCardUtils;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

/**
 * A card typed in by hand. Number, cardholder name and expiry travel encrypted with the app's
 * Keyczar keys (resources under "keys"); only the first six and last four digits and the card
 * type are kept in clear. The display getters decrypt on demand.
 */
public class CreditCardInfo implements Parcelable {
    private static final String TAG = CreditCardInfo.class.getName();

    private String number;
    private String cardholderName;
    /**
     * Expiry month and year are stored encrypted here, unlike EMVData, which keeps them in clear.
     */
    private String encryptedExpirationMonth;
    private String encryptedExpirationYear;
    /**
     * The first six and last four are kept in clear, so getMaskedNumber can fall back on lastFour
     * without decrypting.
     */
    private String firstSix;
    private String lastFour;
    private CreditCardType type;

    public CreditCardInfo() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; type goes through
     * readSerializable, so a null type comes back as null.
     */
    protected CreditCardInfo(Parcel in) {
        number = in.readString();
        cardholderName = in.readString();
        encryptedExpirationMonth = in.readString();
        encryptedExpirationYear = in.readString();
        firstSix = in.readString();
        lastFour = in.readString();
        type = (CreditCardType) in.readSerializable();
    }

    /**
     * Encrypted card number. OrderManager clears it before an order goes to history.
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Encrypted cardholder name.
     */
    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public String getEncryptedExpirationMonth() {
        return encryptedExpirationMonth;
    }

    public void setEncryptedExpirationMonth(String encryptedExpirationMonth) {
        this.encryptedExpirationMonth = encryptedExpirationMonth;
    }

    public String getEncryptedExpirationYear() {
        return encryptedExpirationYear;
    }

    public void setEncryptedExpirationYear(String encryptedExpirationYear) {
        this.encryptedExpirationYear = encryptedExpirationYear;
    }

    public String getFirstSix() {
        return firstSix;
    }

    public void setFirstSix(String firstSix) {
        this.firstSix = firstSix;
    }

    public String getLastFour() {
        return lastFour;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public CreditCardType getType() {
        return type;
    }

    public void setType(CreditCardType type) {
        this.type = type;
    }

    /**
     * The decrypted number with all but the last four digits shown as X, for example
     * "XXXXXXXXXXXX1111". When the number is gone or cannot be decrypted, twelve X are put in
     * front of the last four.
     */
    public String getMaskedNumber(Context context) {
        String clearNumber = decrypt(context, number);
        // The length check guards the masking helper: a decrypted value shorter than four
        // characters, such as "12", takes the fallback and shows twelve X plus the stored
        // lastFour, or twelve X alone when lastFour is null.
        if (clearNumber != null && clearNumber.length() >= 4) {
            return CreditCardUtils.maskCreditCardNumber(clearNumber);
        }
        return "XXXXXXXXXXXX" + (lastFour != null ? lastFour : "");
    }

    /**
     * The decrypted cardholder name, or an empty string when there is none.
     */
    public String getNameForDisplay(Context context) {
        String name = decrypt(context, cardholderName);
        // Surrounding spaces are removed, so " JANE DOE " shows as "JANE DOE".
        return name != null ? name.trim() : "";
    }

    /**
     * The decrypted expiry as MM/yy, or an empty string when either part is missing.
     */
    public String getExpirationForDisplay(Context context) {
        String month = decrypt(context, encryptedExpirationMonth);
        String year = decrypt(context, encryptedExpirationYear);
        // If either part fails to decrypt, the whole expiry is blank rather than half shown.
        if (month == null || year == null) {
            return "";
        }
        // Four-digit years are cut to their last two digits, so 2027 shows as 27.
        if (year.length() > 2) {
            year = year.substring(year.length() - 2);
        }
        return context.getString(R.string.date_MM_yy, month, year);
    }

    private static String decrypt(Context context, String cipherText) {
        // Null or empty input returns null before any key is loaded, so missing fields cost no
        // decryption work.
        if (cipherText == null || cipherText.isEmpty()) {
            return null;
        }
        try {
            // A fresh reader and Crypter are built on every call from the caller's context
            // resources; nothing is cached between calls.
            Crypter crypter = new Crypter(new AndroidKeyczarReader(context.getResources(), "keys"));
            return crypter.decrypt(cipherText);
        } catch (KeyczarException e) {
            Log.e(TAG, "Unable to decrypt card data", e);
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor; a new field has to
        // go at the same position in both.
        dest.writeString(number);
        dest.writeString(cardholderName);
        dest.writeString(encryptedExpirationMonth);
        dest.writeString(encryptedExpirationYear);
        dest.writeString(firstSix);
        dest.writeString(lastFour);
        dest.writeSerializable(type);
    }

    public static final Creator<CreditCardInfo> CREATOR = new Creator<CreditCardInfo>() {
        @Override
        public CreditCardInfo createFromParcel(Parcel in) {
            return new CreditCardInfo(in);
        }

        @Override
        public CreditCardInfo[] newArray(int size) {
            return new CreditCardInfo[size];
        }
    };
}
