/*
 * Groups the three kinds of value held on a wristband itself. It is a plain holder with no logic,
 * and each field stays null until set.
 */
package com.garbevia.bestring.models.cashless;

import java.util.List;

/**
 * What is loaded on a wristband itself: the patron's own balance, balances from sponsors, and item
 * tokens redeemable for products.
 */
public class ClosedLoop {
    private PatronLoadedFunds patronLoadedFunds;
    /**
     * A list, because one tag can hold balances from several sponsors. SponsorLoadedFunds sorts
     * them smallest first.
     */
    private List<SponsorLoadedFunds> sponsorLoadedFunds;
    private List<ItemToken> itemTokens;

    public PatronLoadedFunds getPatronLoadedFunds() {
        return patronLoadedFunds;
    }

    public void setPatronLoadedFunds(PatronLoadedFunds patronLoadedFunds) {
        this.patronLoadedFunds = patronLoadedFunds;
    }

    public List<SponsorLoadedFunds> getSponsorLoadedFunds() {
        return sponsorLoadedFunds;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show here.
     */
    public void setSponsorLoadedFunds(List<SponsorLoadedFunds> sponsorLoadedFunds) {
        this.sponsorLoadedFunds = sponsorLoadedFunds;
    }

    public List<ItemToken> getItemTokens() {
        return itemTokens;
    }

    public void setItemTokens(List<ItemToken> itemTokens) {
        this.itemTokens = itemTokens;
    }
}
