/*
 * Plain data model of one promotion's token count on one wristband, linked to the tag and to the
 * promotion by their ids.
 */
package com.garbevia.bestring.models.cashless;

import com.garbevia.bestring.models.BaseModel;

/**
 * Units of an item token promotion held on a wristband. Each redeemed product takes one unit.
 */
public class ItemToken extends BaseModel {
    private long cashlessTagId;
    private long promotionId;
    private int quantity;

    public long getCashlessTagId() {
        return cashlessTagId;
    }

    public void setCashlessTagId(long cashlessTagId) {
        this.cashlessTagId = cashlessTagId;
    }

    public long getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * No bound is checked, so zero or negative counts are stored as given.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
