/*
 * Holds whether coupons are allowed on a menu, and which ones, in two forms: the raw
 * comma-separated string from the back end and the parsed id list. The two fields are set
 * independently and nothing here keeps them in step; couponIds stays null until something fills
 * it.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * Coupon settings of a menu: which coupons can be applied to a cart.
 */
public class CouponTenderType {
    private boolean enabled;
    /**
     * Comma-separated ids as the back end sends them, e.g. "3,17".
     */
    private String allowedCoupons;
    /**
     * The same ids parsed, filled when the options are read back from the database.
     */
    private List<Long> couponIds;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAllowedCoupons() {
        return allowedCoupons;
    }

    public void setAllowedCoupons(String allowedCoupons) {
        this.allowedCoupons = allowedCoupons;
    }

    public List<Long> getCouponIds() {
        return couponIds;
    }

    public void setCouponIds(List<Long> couponIds) {
        this.couponIds = couponIds;
    }
}
