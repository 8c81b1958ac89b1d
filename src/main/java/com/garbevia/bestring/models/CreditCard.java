/*
 * Stores one remembered card: its location group, the first six and last four digits, expiry month
 * and year, the receipt email, a status and a card type. A card is matched on the location group
 * plus those digit and expiry fields rather than its id. The same digits and expiry seen in two
 * location groups therefore make two separate records, each with its own status and email.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.CreditCardStatus;
import com.garbevia.bestring.enums.CreditCardType;

/**
 * A card the tablet has seen, kept in CREDIT_CARD so a card declined once is refused locally and
 * a returning card brings back its receipt email. A card is identified by location group, first
 * six, last four and expiry month and year, not by id.
 */
public class CreditCard extends BaseModel {
    private long locationGroupId;
    private String firstSix;
    private String lastFour;
    /**
     * Expiry parts are strings, so leading zeros such as "07" are kept.
     */
    private String expiryMonth;
    private String expiryYear;
    private String email;
    private CreditCardStatus status;
    /**
     * Card brand, stored next to the status so a returning card's record shows its type without
     * re-reading the card.
     */
    private CreditCardType type;

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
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

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public void setExpiryMonth(String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public CreditCardStatus getStatus() {
        return status;
    }

    public void setStatus(CreditCardStatus status) {
        this.status = status;
    }

    public CreditCardType getType() {
        return type;
    }

    public void setType(CreditCardType type) {
        this.type = type;
    }
}
