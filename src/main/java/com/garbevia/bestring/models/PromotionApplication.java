/*
 * Holds the result of one computation and has no logic of its own. Every field is null until its
 * setter is called, so readers must handle an instance that is only partly filled. The quantities
 * map is stored and returned as the same object, so changes made through the getter show in this
 * instance.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;

import java.math.BigDecimal;
import java.util.Map;

/**
 * One way of applying a sponsor loaded funds promotion to the cart: how many units of each product
 * catalog id it takes, what those units cost and the discount the sponsor pays for them.
 */
public class PromotionApplication {
    private SponsorLoadedFundsPromotion promotion;
    private Map<Long, Integer> appliedQuantities;
    /**
     * The price of the units listed in appliedQuantities, before the sponsor's discount is taken
     * off.
     */
    private BigDecimal totalSpent;
    /**
     * The part of totalSpent that the sponsor pays; this class never compares the two values.
     */
    private BigDecimal discountAmount;

    public SponsorLoadedFundsPromotion getPromotion() {
        return promotion;
    }

    public void setPromotion(SponsorLoadedFundsPromotion promotion) {
        this.promotion = promotion;
    }

    /**
     * Units taken per product catalog id.
     */
    public Map<Long, Integer> getAppliedQuantities() {
        return appliedQuantities;
    }

    public void setAppliedQuantities(Map<Long, Integer> appliedQuantities) {
        this.appliedQuantities = appliedQuantities;
    }

    public BigDecimal getTotalSpent() {
        return totalSpent;
    }

    public void setTotalSpent(BigDecimal totalSpent) {
        this.totalSpent = totalSpent;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }
}
