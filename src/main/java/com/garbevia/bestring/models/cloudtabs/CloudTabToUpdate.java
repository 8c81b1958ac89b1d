/*
 * Builds the update body for a cloud tab in one of two ways. The no-argument constructor leaves
 * every field for the caller to fill. The CloudTab constructor copies the tab's current state and
 * totals and works out its custom fees. Either way the three item lists start empty, and callers
 * fill them through their getters because they have no setters. Neither constructor sets timestamp
 * or transactionStartTime, so both stay 0 until their setters are called.
 */
package com.garbevia.bestring.models.cloudtabs;

import com.garbevia.bestring.enums.DiningPreference;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.models.AppliedCustomFee;
import com.garbevia.bestring.models.DisplayMultiProductDiscountPromotion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Body of PUT /api/v1/tabs/{id}?unlock=...: the tab's new totals and state, and its lines split
 * into those to create (id 0), to update (server id) and to delete. updatedAt is the tab version
 * the change was made on. A null displayMultiProductDiscountPromotions leaves the promotions
 * stored with the tab as they are.
 */
public class CloudTabToUpdate {

    private long tabletId;
    private long userId;
    private long updatedAt;
    private long timestamp;
    private long transactionStartTime;
    private TabStatus status;
    private DiningPreference diningPreference;
    private String orderNote;
    private BigDecimal subTotal;
    private BigDecimal taxesTotal;
    private BigDecimal tip;
    private BigDecimal serviceFee;
    private int serviceFeeRate;
    private BigDecimal serviceFeeTax;
    private double serviceFeeTaxRate;
    private BigDecimal customFeeTotal;
    private List<AppliedCustomFee> customFees;
    private BigDecimal roundUpDonationTotal;
    private BigDecimal grandTotal;
    private int totalItemsCount;
    /**
     * Stays null after the no-argument constructor; the CloudTab constructor sends whatever the
     * tab returns, which may itself be null.
     */
    private List<DisplayMultiProductDiscountPromotion> displayMultiProductDiscountPromotions;
    /**
     * The lists are created with the object, so their getters never return null and callers can
     * add lines right away; the same list objects are the ones sent.
     */
    private List<CloudTabItem> itemsToCreate = new ArrayList<>();
    private List<CloudTabItem> itemsToUpdate = new ArrayList<>();
    private List<CloudTabItem> itemsToDelete = new ArrayList<>();

    public CloudTabToUpdate() {
    }

    /**
     * Takes the tab's state and totals as they are now, with no lines: the caller adds those. The
     * grand total includes the tab's custom fees, and the tab's promotions are sent along. No
     * round-up donation is sent.
     */
    public CloudTabToUpdate(CloudTab tab, long tabletId, long userId) {
        this.tabletId = tabletId;
        this.userId = userId;
        this.updatedAt = tab.getUpdatedAt();
        this.status = tab.getStatus();
        this.diningPreference = tab.getDiningPreference();
        this.orderNote = tab.getOrderNote();
        this.subTotal = tab.getItemsTotal();
        this.taxesTotal = tab.getTaxesTotal();
        this.tip = tab.getTips();
        this.serviceFee = tab.getServiceFee();
        this.serviceFeeRate = tab.getServiceFeeRate();
        this.serviceFeeTax = tab.getServiceFeeTax();
        this.serviceFeeTaxRate = tab.getServiceFeeTaxRate();
        // getCustomFeesAmount is handed this empty list, which is then sent as customFees, so any
        // fees the call adds to it go out together with the total it returns.
        ArrayList<AppliedCustomFee> appliedCustomFees = new ArrayList<>();
        this.customFeeTotal = tab.getCustomFeesAmount(appliedCustomFees);
        this.customFees = appliedCustomFees;
        // Zero is set here instead of the tab's value; a caller that needs a donation must call
        // setRoundUpDonationTotal after construction.
        this.roundUpDonationTotal = BigDecimal.ZERO;
        // Custom fees are added on top of the tab's grand total: 20.00 with 1.50 of fees sends
        // 21.50. A later setGrandTotal replaces this sum entirely.
        this.grandTotal = tab.getGrandTotal().add(customFeeTotal);
        this.totalItemsCount = tab.getProductsCounter();
        this.displayMultiProductDiscountPromotions = tab.getDisplayMultiProductDiscountPromotions();
    }

    public void setTabletId(long tabletId) {
        this.tabletId = tabletId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTransactionStartTime(long transactionStartTime) {
        this.transactionStartTime = transactionStartTime;
    }

    public void setStatus(TabStatus status) {
        this.status = status;
    }

    public void setDiningPreference(DiningPreference diningPreference) {
        this.diningPreference = diningPreference;
    }

    public void setOrderNote(String orderNote) {
        this.orderNote = orderNote;
    }

    public void setSubTotal(BigDecimal subTotal) {
        this.subTotal = subTotal;
    }

    public void setTaxesTotal(BigDecimal taxesTotal) {
        this.taxesTotal = taxesTotal;
    }

    public void setTip(BigDecimal tip) {
        this.tip = tip;
    }

    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }

    public void setServiceFeeRate(int serviceFeeRate) {
        this.serviceFeeRate = serviceFeeRate;
    }

    public void setServiceFeeTax(BigDecimal serviceFeeTax) {
        this.serviceFeeTax = serviceFeeTax;
    }

    public void setServiceFeeTaxRate(double serviceFeeTaxRate) {
        this.serviceFeeTaxRate = serviceFeeTaxRate;
    }

    public void setCustomFeeTotal(BigDecimal customFeeTotal) {
        this.customFeeTotal = customFeeTotal;
    }

    public void setCustomFees(List<AppliedCustomFee> customFees) {
        this.customFees = customFees;
    }

    public void setRoundUpDonationTotal(BigDecimal roundUpDonationTotal) {
        this.roundUpDonationTotal = roundUpDonationTotal;
    }

    public void setGrandTotal(BigDecimal grandTotal) {
        this.grandTotal = grandTotal;
    }

    public void setTotalItemsCount(int totalItemsCount) {
        this.totalItemsCount = totalItemsCount;
    }

    public List<CloudTabItem> getItemsToCreate() {
        return itemsToCreate;
    }

    public List<CloudTabItem> getItemsToUpdate() {
        return itemsToUpdate;
    }

    public List<CloudTabItem> getItemsToDelete() {
        return itemsToDelete;
    }
}
