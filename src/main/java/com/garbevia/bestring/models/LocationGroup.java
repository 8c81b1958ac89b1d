/*
 * Mutable model of a location group as it comes from the back end: identity and type, feature
 * switches, display-name overrides, branding images, and lists of promotions, coupons and fees. It
 * holds no logic beyond accessors and a toString that returns the name, so a group can be shown
 * directly in list widgets. Each display-name override is a boolean switch paired with a string,
 * and the two are set independently. Booleans default to false, the tip percentage to 0.0, and
 * every string and list to null.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.LocationGroupType;
import com.garbevia.bestring.models.cashlessapp.ItemTokenPromotion;
import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;

import java.util.List;

/**
 * A venue or event grouping locations, with its branding, tip and signature settings and its
 * promotions, coupons and custom fees.
 */
public class LocationGroup extends BaseModel {
    private String name;
    /**
     * Null when no type was set; this class gives it no default.
     */
    private LocationGroupType type;
    /**
     * Stored as sent; this class does no loading or decoding of it.
     */
    private String logo;
    private boolean reverseUIDEnabled;
    private boolean userCreationEnabled;
    /**
     * Stored as given. This class does not filter out inactive groups, so code that must hide them
     * checks isActive.
     */
    private boolean active;
    /**
     * Pairs with surchargeDisplayName. The two are set separately, so the switch can be on while
     * the name is null or empty, and readers should guard for that.
     */
    private boolean surchargeDisplayNameEnabled;
    /**
     * Shown in place of the default surcharge label when enabled.
     */
    private String surchargeDisplayName;
    /**
     * Pairs with cashDiscountDisplayName in the same way. OrderItemDiscount.describe uses the
     * default cash label when the name it is given is null or empty.
     */
    private boolean cashDiscountDisplayNameEnabled;
    /**
     * Shown in place of the default cash discount label when enabled.
     */
    private String cashDiscountDisplayName;
    /**
     * Pairs with fixedTipPercentage, which can still be 0.0 while this is on, since nothing here
     * links the two.
     */
    private boolean fixedTipEnabled;
    /**
     * Whole-number percent of the order total added as tip when the fixed tip is enabled.
     */
    private double fixedTipPercentage;
    /**
     * A group-level flag kept apart from the signature settings that tender types such as
     * OpenLoopTenderType carry through SignedTenderAttributes; nothing here combines them.
     */
    private boolean forceDisableSignature;
    private boolean generateQRCEnabled;
    /**
     * Brand images of the cashless, tip and thank-you screens, each an image URL or base64 text
     * that BrandingUtils.getImgAsBitmap loads.
     */
    private String cashlessScreenBrand;
    private String tipScreenBrand;
    private String thankYouScreenBrand;
    private boolean enableBannerBranding;
    /**
     * The donation switch and the banner and display name below it are separate fields; a null
     * banner or name is not replaced by anything here.
     */
    private boolean roundUpDonationEnabled;
    private String roundUpDonationBanner;
    private String roundUpDonationDisplayName;
    /**
     * The group's promotions, coupons and fees come with it from the back end and are stored as
     * its children.
     */
    private List<Promotion> promotions;
    /**
     * Unlike the other lists, coupons has a getter but no setter in this class.
     */
    private List<Coupon> coupons;
    /**
     * Sponsor item token and loaded funds promotions use the cashlessapp model types, while
     * promotions above uses this package's Promotion.
     */
    private List<ItemTokenPromotion> sponsorItemTokenPromotions;
    private List<SponsorLoadedFundsPromotion> sponsorLoadedFundsPromotions;
    private List<MultiProductDiscountPromotion> multiProductDiscountPromotions;
    private List<GiftWithPurchasePromotion> giftWithPurchasePromotions;
    /**
     * Every list field starts null rather than empty, so callers need a null check before
     * iterating.
     */
    private List<CustomFee> customFees;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocationGroupType getType() {
        return type;
    }

    public void setType(LocationGroupType type) {
        this.type = type;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public boolean isReverseUIDEnabled() {
        return reverseUIDEnabled;
    }

    public void setReverseUIDEnabled(boolean reverseUIDEnabled) {
        this.reverseUIDEnabled = reverseUIDEnabled;
    }

    public boolean isUserCreationEnabled() {
        return userCreationEnabled;
    }

    public void setUserCreationEnabled(boolean userCreationEnabled) {
        this.userCreationEnabled = userCreationEnabled;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSurchargeDisplayNameEnabled() {
        return surchargeDisplayNameEnabled;
    }

    public void setSurchargeDisplayNameEnabled(boolean surchargeDisplayNameEnabled) {
        this.surchargeDisplayNameEnabled = surchargeDisplayNameEnabled;
    }

    public String getSurchargeDisplayName() {
        return surchargeDisplayName;
    }

    public void setSurchargeDisplayName(String surchargeDisplayName) {
        this.surchargeDisplayName = surchargeDisplayName;
    }

    public boolean isCashDiscountDisplayNameEnabled() {
        return cashDiscountDisplayNameEnabled;
    }

    public void setCashDiscountDisplayNameEnabled(boolean cashDiscountDisplayNameEnabled) {
        this.cashDiscountDisplayNameEnabled = cashDiscountDisplayNameEnabled;
    }

    public String getCashDiscountDisplayName() {
        return cashDiscountDisplayName;
    }

    public void setCashDiscountDisplayName(String cashDiscountDisplayName) {
        this.cashDiscountDisplayName = cashDiscountDisplayName;
    }

    public boolean isFixedTipEnabled() {
        return fixedTipEnabled;
    }

    public void setFixedTipEnabled(boolean fixedTipEnabled) {
        this.fixedTipEnabled = fixedTipEnabled;
    }

    public double getFixedTipPercentage() {
        return fixedTipPercentage;
    }

    /**
     * Takes the whole-number percent, e.g. 18 rather than 0.18; on an order total of 50.00 that
     * gives a tip of 9.00.
     */
    public void setFixedTipPercentage(double fixedTipPercentage) {
        this.fixedTipPercentage = fixedTipPercentage;
    }

    public boolean isForceDisableSignature() {
        return forceDisableSignature;
    }

    public void setForceDisableSignature(boolean forceDisableSignature) {
        this.forceDisableSignature = forceDisableSignature;
    }

    public boolean isGenerateQRCEnabled() {
        return generateQRCEnabled;
    }

    public void setGenerateQRCEnabled(boolean generateQRCEnabled) {
        this.generateQRCEnabled = generateQRCEnabled;
    }

    public String getCashlessScreenBrand() {
        return cashlessScreenBrand;
    }

    public void setCashlessScreenBrand(String cashlessScreenBrand) {
        this.cashlessScreenBrand = cashlessScreenBrand;
    }

    public String getTipScreenBrand() {
        return tipScreenBrand;
    }

    public void setTipScreenBrand(String tipScreenBrand) {
        this.tipScreenBrand = tipScreenBrand;
    }

    public String getThankYouScreenBrand() {
        return thankYouScreenBrand;
    }

    public void setThankYouScreenBrand(String thankYouScreenBrand) {
        this.thankYouScreenBrand = thankYouScreenBrand;
    }

    /**
     * Named with get rather than is, unlike the other boolean switches of this class.
     */
    public boolean getEnableBannerBranding() {
        return enableBannerBranding;
    }

    public void setEnableBannerBranding(boolean enableBannerBranding) {
        this.enableBannerBranding = enableBannerBranding;
    }

    public boolean isRoundUpDonationEnabled() {
        return roundUpDonationEnabled;
    }

    public void setRoundUpDonationEnabled(boolean roundUpDonationEnabled) {
        this.roundUpDonationEnabled = roundUpDonationEnabled;
    }

    public String getRoundUpDonationBanner() {
        return roundUpDonationBanner;
    }

    public void setRoundUpDonationBanner(String roundUpDonationBanner) {
        this.roundUpDonationBanner = roundUpDonationBanner;
    }

    public String getRoundUpDonationDisplayName() {
        return roundUpDonationDisplayName;
    }

    public void setRoundUpDonationDisplayName(String roundUpDonationDisplayName) {
        this.roundUpDonationDisplayName = roundUpDonationDisplayName;
    }

    /**
     * List getters hand out the stored list itself, not a copy, so a caller that edits it edits
     * the group.
     */
    public List<Promotion> getPromotions() {
        return promotions;
    }

    public void setPromotions(List<Promotion> promotions) {
        this.promotions = promotions;
    }

    public List<Coupon> getCoupons() {
        return coupons;
    }

    public List<ItemTokenPromotion> getSponsorItemTokenPromotions() {
        return sponsorItemTokenPromotions;
    }

    /**
     * Setters keep the list passed in rather than copying it, so later changes to that list show
     * up here.
     */
    public void setSponsorItemTokenPromotions(List<ItemTokenPromotion> sponsorItemTokenPromotions) {
        this.sponsorItemTokenPromotions = sponsorItemTokenPromotions;
    }

    public List<SponsorLoadedFundsPromotion> getSponsorLoadedFundsPromotions() {
        return sponsorLoadedFundsPromotions;
    }

    public void setSponsorLoadedFundsPromotions(List<SponsorLoadedFundsPromotion> sponsorLoadedFundsPromotions) {
        this.sponsorLoadedFundsPromotions = sponsorLoadedFundsPromotions;
    }

    public List<MultiProductDiscountPromotion> getMultiProductDiscountPromotions() {
        return multiProductDiscountPromotions;
    }

    public void setMultiProductDiscountPromotions(List<MultiProductDiscountPromotion> multiProductDiscountPromotions) {
        this.multiProductDiscountPromotions = multiProductDiscountPromotions;
    }

    public List<GiftWithPurchasePromotion> getGiftWithPurchasePromotions() {
        return giftWithPurchasePromotions;
    }

    public void setGiftWithPurchasePromotions(List<GiftWithPurchasePromotion> giftWithPurchasePromotions) {
        this.giftWithPurchasePromotions = giftWithPurchasePromotions;
    }

    public List<CustomFee> getCustomFees() {
        return customFees;
    }

    public void setCustomFees(List<CustomFee> customFees) {
        this.customFees = customFees;
    }

    @Override
    public String toString() {
        // May return null when no name has been set.
        return name;
    }
}
