/*
 * Each tender carries one display string, fixed at construction and returned unchanged by
 * getDisplayName. Several tenders share a string, so a display name cannot be mapped back to a
 * single tender.
 */
package com.garbevia.bestring.enums;

/**
 * Payment tender. The display name labels payments on screen and also picks the custom fees that
 * apply (ShoppingCart maps "Cash", "Credit Card", "Open Loop", "Sponsor Loaded Funds" and
 * "Patron Loaded Funds" to fee payment types), so every credit tender shares "Credit Card" and
 * fast cash shares "Cash".
 */
public enum TenderType
{
    CASH("Cash"),
    FAST_CASH("Cash"),
    CREDIT_SWIPE("Credit Card"),
    CREDIT_MANUAL("Credit Card"),
    CREDIT_DIP("Credit Card"),
    CREDIT_TAP("Credit Card"),
    STORED_CREDIT_SWIPE("Credit Card"),
    OPEN_LOOP("Open Loop"),
    SPONSOR_LOADED_FUNDS("Sponsor Loaded Funds"),
    PATRON_LOADED_FUNDS("Patron Loaded Funds"),
    /**
     * Coupon, Token and No Payment Needed are not among the five names listed above, so these
     * tenders pick no custom fee by name.
     */
    COUPON_VARIABLE_VALUE("Coupon"),
    SOLANA_PAY_TOKEN("Token"),
    NO_PAYMENT_NEEDED("No Payment Needed");

    private final String displayName;

    TenderType(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
