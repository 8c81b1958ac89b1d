/*
 * Plain data model of the patron's own balance on one wristband, linked to it by cashlessTagId.
 */
package com.garbevia.bestring.models.cashless;

import com.garbevia.bestring.models.BaseModel;

import java.math.BigDecimal;

/**
 * The balance a patron loaded on a wristband.
 */
public class PatronLoadedFunds extends BaseModel {
    private long cashlessTagId;
    private BigDecimal balance;

    public long getCashlessTagId() {
        return cashlessTagId;
    }

    public void setCashlessTagId(long cashlessTagId) {
        this.cashlessTagId = cashlessTagId;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    /**
     * Stored as given; null or negative balances are not rejected.
     */
    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }
}
