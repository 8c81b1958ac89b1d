/*
 * Setters only and no getters, so nothing in this class reads the id or amount back once set.
 */
package com.garbevia.bestring.models;

import java.math.BigDecimal;

/**
 * The coupon applied to an order, as sent with it: the coupon's id and its full amount.
 */
public class OrderCoupon {
    private long id;
    private BigDecimal amount;

    public void setId(long id) {
        this.id = id;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
