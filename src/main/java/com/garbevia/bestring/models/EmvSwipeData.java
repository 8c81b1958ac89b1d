/*
 * Adapts the card reader's key/value output to the shared swipe model. The map constructor strips
 * null entries before handing a Hashtable to the parent. The added getters derive card type,
 * expiry parts and a tab label from the parent's raw fields. Parcelling reuses the parent's
 * constructor, and CREATOR is redeclared so unparcelling builds this subclass with its extra
 * getters.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;

import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.utils.CreditCardUtils;

import java.util.Hashtable;
import java.util.Map;

/**
 * A magnetic swipe read by the card reader, built from the map the reader returns (keys such as
 * "maskedPAN", "cardholderName", "expiryDate" in YYMM, "serviceCode", "encTracks", "ksn"). It keeps
 * every field of the device-level {@link com.garbevia.tools.model.EmvSwipeData} and adds what the
 * payment screens read from a swipe: card type, expiry month and year, and the tab name.
 */
public class EmvSwipeData extends com.garbevia.tools.model.EmvSwipeData {

    public EmvSwipeData() {
        super();
    }

    /**
     * Keys absent from the map, or mapped to null, leave their field null.
     */
    public EmvSwipeData(Map<String, String> decodeData) {
        // The parent takes a Hashtable, and Hashtable throws NullPointerException on a null key or
        // value, so null entries are dropped first.
        super(withoutNullValues(decodeData));
    }

    /**
     * All field reading is done by the parent; this class adds no stored fields, so nothing extra
     * is read.
     */
    protected EmvSwipeData(Parcel in) {
        super(in);
    }

    private static Hashtable<String, String> withoutNullValues(Map<String, String> decodeData) {
        // Entries are copied into a new table, so the caller's map is left unchanged.
        Hashtable<String, String> table = new Hashtable<>();
        for (Map.Entry<String, String> entry : decodeData.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                table.put(entry.getKey(), entry.getValue());
            }
        }
        return table;
    }

    /**
     * The card brand worked out from the leading digits of the masked PAN, which the reader leaves
     * unmasked. UNKNOWN when there is no PAN or the prefix is not recognised.
     */
    public CreditCardType getType() {
        return CreditCardUtils.getCreditCardType(getMaskedPAN());
    }

    /**
     * Month part of the YYMM expiry date: "2712" gives "12". Null when the date is missing or
     * shorter than four characters.
     */
    public String getExpiryMonth() {
        String expiryDate = getExpiryDate();
        // Only the first four characters are used, so "271299" gives month "12" and, below, year
        // "27".
        return expiryDate != null && expiryDate.length() >= 4 ? expiryDate.substring(2, 4) : null;
    }

    /**
     * Year part of the YYMM expiry date: "2712" gives "27".
     */
    public String getExpiryYear() {
        String expiryDate = getExpiryDate();
        return expiryDate != null && expiryDate.length() >= 4 ? expiryDate.substring(0, 2) : null;
    }

    /**
     * "FIRST LAST - 1234" from a "LAST/FIRST" cardholder name and the last four PAN digits. A name
     * with no slash is used as it is, trimmed; a blank name gives " - 1234". Unlike the
     * device-level version this does not throw on a name without a slash. The masked PAN must
     * hold at least four characters.
     */
    @Override
    public String getTabName() {
        String cardholderName = getCardholderName() != null ? getCardholderName() : "";
        String pan = getMaskedPAN();
        String lastFour = pan.substring(pan.length() - 4);
        int slash = cardholderName.indexOf('/');
        String name;
        if (slash >= 0) {
            // Traced: "DOE/JANE" splits at index 3, giving "JANE" + " " + "DOE" = "JANE DOE", so
            // the result is "JANE DOE - 1234"; a bare "/" gives " " trimmed to empty, so the
            // result is " - 1234".
            name = (cardholderName.substring(slash + 1).trim() + " " + cardholderName.substring(0, slash).trim()).trim();
        } else {
            name = cardholderName.trim();
        }
        return name + " - " + lastFour;
    }

    public static final Creator<EmvSwipeData> CREATOR = new Creator<EmvSwipeData>() {
        @Override
        public EmvSwipeData createFromParcel(Parcel in) {
            return new EmvSwipeData(in);
        }

        @Override
        public EmvSwipeData[] newArray(int size) {
            return new EmvSwipeData[size];
        }
    };
}
