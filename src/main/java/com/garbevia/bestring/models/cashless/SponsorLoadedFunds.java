/*
 * Holds one sponsor's balance on a wristband, with the receipt email, and defines the order in
 * which such balances are sorted.
 */
package com.garbevia.bestring.models.cashless;

import com.garbevia.bestring.models.BaseModel;

import java.math.BigDecimal;

/**
 * A balance a sponsor loaded on a wristband. Sorting a tag's list puts the smallest balance first,
 * so small sponsor balances are used up before larger ones; equal balances keep the lower sponsor
 * id first.
 */
public class SponsorLoadedFunds extends BaseModel implements Comparable<SponsorLoadedFunds> {
    private long cashlessTagId;
    private long sponsorId;
    private BigDecimal balance;
    private String email;

    public long getCashlessTagId() {
        return cashlessTagId;
    }

    public void setCashlessTagId(long cashlessTagId) {
        this.cashlessTagId = cashlessTagId;
    }

    public long getSponsorId() {
        return sponsorId;
    }

    public void setSponsorId(long sponsorId) {
        this.sponsorId = sponsorId;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    /**
     * Receipt email for payments from these funds.
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public int compareTo(SponsorLoadedFunds other) {
        // A null balance counts as zero, so it sorts with empty balances.
        BigDecimal mine = balance != null ? balance : BigDecimal.ZERO;
        BigDecimal theirs = other.balance != null ? other.balance : BigDecimal.ZERO;
        // Example: 5.00 (sponsor 9), 2.00 (sponsor 4) and 5.00 (sponsor 3) sort as sponsor 4, then
        // 3, then 9. BigDecimal.compareTo ignores scale, so 5.0 and 5.00 tie and fall through to
        // the sponsor id.
        int result = mine.compareTo(theirs);
        return result != 0 ? result : Long.compare(sponsorId, other.sponsorId);
    }
}
