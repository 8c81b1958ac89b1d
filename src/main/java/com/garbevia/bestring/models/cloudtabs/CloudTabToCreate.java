/*
 * Holds everything sent to create one cloud tab: who creates it and where, how it is shown and
 * what state it starts in, the cart's totals, and its items and payments. It is a plain holder
 * that callers fill through setters. Nothing here checks that the totals match the items, that the
 * item count matches the list, or that the lists are set at all. The few getters let a caller read
 * back values it set before sending, such as the generated id, name and payments.
 */
package com.garbevia.bestring.models.cloudtabs;

import com.garbevia.bestring.enums.CloudTabIcon;
import com.garbevia.bestring.enums.DiningPreference;
import com.garbevia.bestring.enums.TabStatus;

import java.math.BigDecimal;
import java.util.List;

/**
 * Body of POST /api/v1/tabs: a new cloud tab made from the cart. tabletGeneratedId is the tab's
 * order id as this tablet generated it ("tabletId-timestamp-counter"). A tab opened by swiping a
 * card carries that card as its one payment.
 */
public class CloudTabToCreate {

    private String name;
    private String tabletGeneratedId;
    private long tabletId;
    private long userId;
    private long menuId;
    private long locationId;
    private long locationGroupId;
    private String orderNote;
    private DiningPreference diningPreference;
    private CloudTabIcon icon;
    private TabStatus tabStatus;
    private long openTimestamp;
    /**
     * Money totals are BigDecimal so exact decimal amounts are sent; each is stored as the caller
     * gave it, and none is derived here from the items.
     */
    private BigDecimal subtotal;
    private BigDecimal taxesTotal;
    private BigDecimal serviceFee;
    /**
     * serviceFeeRate is an int while serviceFeeTaxRate is a double; both pass through unchanged,
     * so the caller must give each in the form the server expects.
     */
    private int serviceFeeRate;
    private BigDecimal serviceFeeTax;
    private double serviceFeeTaxRate;
    private BigDecimal roundUpDonationTotal;
    private BigDecimal grandTotal;
    /**
     * Set by the caller and never counted from items, so it must be updated whenever the item list
     * changes.
     */
    private int totalItemsCount;
    /**
     * Both lists are kept by reference as given and stay null until set, so later changes to the
     * caller's list show up in this body.
     */
    private List<CloudTabItem> items;
    private List<CloudTabPayment> payments;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTabletGeneratedId() {
        return tabletGeneratedId;
    }

    public void setTabletGeneratedId(String tabletGeneratedId) {
        this.tabletGeneratedId = tabletGeneratedId;
    }

    public void setTabletId(long tabletId) {
        this.tabletId = tabletId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public String getOrderNote() {
        return orderNote;
    }

    public void setOrderNote(String orderNote) {
        this.orderNote = orderNote;
    }

    public void setDiningPreference(DiningPreference diningPreference) {
        this.diningPreference = diningPreference;
    }

    public CloudTabIcon getIcon() {
        return icon;
    }

    public void setIcon(CloudTabIcon icon) {
        this.icon = icon;
    }

    public TabStatus getTabStatus() {
        return tabStatus;
    }

    public void setTabStatus(TabStatus tabStatus) {
        this.tabStatus = tabStatus;
    }

    public void setOpenTimestamp(long openTimestamp) {
        this.openTimestamp = openTimestamp;
    }

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public void setTaxesTotal(BigDecimal taxesTotal) {
        this.taxesTotal = taxesTotal;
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

    public void setRoundUpDonationTotal(BigDecimal roundUpDonationTotal) {
        this.roundUpDonationTotal = roundUpDonationTotal;
    }

    public BigDecimal getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(BigDecimal grandTotal) {
        this.grandTotal = grandTotal;
    }

    public int getTotalItemsCount() {
        return totalItemsCount;
    }

    public void setTotalItemsCount(int totalItemsCount) {
        this.totalItemsCount = totalItemsCount;
    }

    public void setItems(List<CloudTabItem> items) {
        this.items = items;
    }

    public List<CloudTabPayment> getPayments() {
        return payments;
    }

    public void setPayments(List<CloudTabPayment> payments) {
        this.payments = payments;
    }
}
