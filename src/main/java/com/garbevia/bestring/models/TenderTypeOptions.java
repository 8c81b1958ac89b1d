/*
 * Holds a location's and menu's tender settings: one settings object per tender kind, a custom fee
 * settings list, and separate round-up donation flags for credit card, cashless and cash payments.
 * Order reads the cash settings' discount percentage from here, through ShoppingCart's menu, when
 * it builds cash-discounted items. Every member is a plain getter or setter except
 * isCashlessEnabled, which takes its answer from the open loop settings.
 */
package com.garbevia.bestring.models;

import java.util.List;

public class TenderTypeOptions extends BaseModel {
    private long locationId;
    private long menuId;
    /**
     * Supplies the cash discount percentage used by Order.setCashDiscountedItemsFromShoppingCart;
     * if it is null there, that method throws a NullPointerException on the first item with a
     * positive price.
     */
    private CashTenderType cash;
    private CreditTenderType credit;
    private OpenLoopTenderType openLoop;
    private ClosedLoopTenderType closedLoop;
    private CouponTenderType coupon;
    private MultiProductDiscountTender multiProductDiscount;
    private GiftWithPurchaseTender giftWithPurchase;
    /**
     * Stored as a plain int; nothing in this class compares or increments it.
     */
    private int updateCheckpoint;
    /**
     * May be null until set, because no default list is created here.
     */
    private List<CustomFeeSettings> customFeeSettingsList;
    /**
     * Each round-up donation flag is separate; none is derived from another flag or from the
     * tender objects.
     */
    private boolean creditCardRoundUpDonationEnabled;
    private boolean cashlessRoundUpDonationEnabled;
    private boolean cashRoundUpDonationEnabled;

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public CashTenderType getCash() {
        return cash;
    }

    public void setCash(CashTenderType cash) {
        this.cash = cash;
    }

    public CreditTenderType getCredit() {
        return credit;
    }

    public void setCredit(CreditTenderType credit) {
        this.credit = credit;
    }

    public OpenLoopTenderType getOpenLoop() {
        return openLoop;
    }

    public void setOpenLoop(OpenLoopTenderType openLoop) {
        this.openLoop = openLoop;
    }

    public ClosedLoopTenderType getClosedLoop() {
        return closedLoop;
    }

    public void setClosedLoop(ClosedLoopTenderType closedLoop) {
        this.closedLoop = closedLoop;
    }

    public CouponTenderType getCoupon() {
        return coupon;
    }

    public void setCoupon(CouponTenderType coupon) {
        this.coupon = coupon;
    }

    public MultiProductDiscountTender getMultiProductDiscount() {
        return multiProductDiscount;
    }

    public void setMultiProductDiscount(MultiProductDiscountTender multiProductDiscountTender) {
        this.multiProductDiscount = multiProductDiscountTender;
    }

    public GiftWithPurchaseTender getGiftWithPurchase() {
        return giftWithPurchase;
    }

    public void setGiftWithPurchase(GiftWithPurchaseTender giftWithPurchase) {
        this.giftWithPurchase = giftWithPurchase;
    }

    public int getUpdateCheckpoint() {
        return updateCheckpoint;
    }

    public void setUpdateCheckpoint(int updateCheckpoint) {
        this.updateCheckpoint = updateCheckpoint;
    }

    public List<CustomFeeSettings> getCustomFeeSettingsList() {
        return customFeeSettingsList;
    }

    public void setCustomFeeSettingsList(List<CustomFeeSettings> customFeeSettingsList) {
        this.customFeeSettingsList = customFeeSettingsList;
    }

    /**
     * Reports cashless as enabled exactly when the open loop tender is enabled, without looking at
     * the closed loop settings. openLoop must be set first, otherwise the call throws a
     * NullPointerException.
     */
    public boolean isCashlessEnabled() {
        return openLoop.isEnabled();
    }

    public boolean isCreditCardRoundUpDonationEnabled() {
        return creditCardRoundUpDonationEnabled;
    }

    public void setCreditCardRoundUpDonationEnabled(boolean creditCardRoundUpDonationEnabled) {
        this.creditCardRoundUpDonationEnabled = creditCardRoundUpDonationEnabled;
    }

    public boolean isCashlessRoundUpDonationEnabled() {
        return cashlessRoundUpDonationEnabled;
    }

    public void setCashlessRoundUpDonationEnabled(boolean cashlessRoundUpDonationEnabled) {
        this.cashlessRoundUpDonationEnabled = cashlessRoundUpDonationEnabled;
    }

    public boolean isCashRoundUpDonationEnabled() {
        return cashRoundUpDonationEnabled;
    }

    public void setCashRoundUpDonationEnabled(boolean cashRoundUpDonationEnabled) {
        this.cashRoundUpDonationEnabled = cashRoundUpDonationEnabled;
    }
}
