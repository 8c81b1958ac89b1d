/*
 * Keeps the allowed promotions in two forms, the raw comma-separated string and a parsed id list,
 * and nothing here keeps them in step. Changing one through its setter leaves the other as it was.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * Gift with purchase settings of a menu: which gift promotions are evaluated against the cart.
 */
public class GiftWithPurchaseTender {
    /**
     * False by default; the id fields can still be filled while this is off.
     */
    private boolean enabled;
    /**
     * Comma-separated ids as the back end sends them, e.g. "3,17".
     */
    private String allowedPromotions;
    /**
     * The same ids parsed, filled when the options are read back from the database.
     */
    private List<Long> promotionIds;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAllowedPromotions() {
        return allowedPromotions;
    }

    public void setAllowedPromotions(String allowedPromotions) {
        this.allowedPromotions = allowedPromotions;
    }

    public List<Long> getPromotionIds() {
        return promotionIds;
    }

    public void setPromotionIds(List<Long> promotionIds) {
        this.promotionIds = promotionIds;
    }
}
