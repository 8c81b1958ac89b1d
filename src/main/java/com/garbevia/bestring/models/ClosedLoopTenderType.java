/*
 * Bundles the three closed-loop payment options of a menu: sponsor-loaded funds with their own
 * settings type, patron-loaded funds using the signed attributes shared with card tenders, and
 * item tokens. Each part is a separate object that stays null until set, so callers check it
 * before reading its flags.
 */
package com.garbevia.bestring.models;

/**
 * Closed loop (funds held on the cashless tag) settings of a menu.
 */
public class ClosedLoopTenderType {
    private SponsorLoadedFundsTenderType sponsorLoadedFunds;
    private SignedTenderAttributes patronLoadedFunds;
    private ItemTokenTenderType allItemTokens;

    public SponsorLoadedFundsTenderType getSponsorLoadedFunds() {
        return sponsorLoadedFunds;
    }

    public void setSponsorLoadedFunds(SponsorLoadedFundsTenderType sponsorLoadedFunds) {
        this.sponsorLoadedFunds = sponsorLoadedFunds;
    }

    public SignedTenderAttributes getPatronLoadedFunds() {
        return patronLoadedFunds;
    }

    public void setPatronLoadedFunds(SignedTenderAttributes patronLoadedFunds) {
        this.patronLoadedFunds = patronLoadedFunds;
    }

    public ItemTokenTenderType getAllItemTokens() {
        return allItemTokens;
    }

    public void setAllItemTokens(ItemTokenTenderType allItemTokens) {
        this.allItemTokens = allItemTokens;
    }
}
