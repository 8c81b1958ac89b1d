/*
 * Holds one payment request for an existing cloud tab: which tab and order it targets, who sends
 * it, a version and a time, the money totals, and the payments with their applied custom fees.
 * Callers fill it through setters. The totals are only stored, and their getters let them be read
 * and replaced before the body is sent.
 */
package com.garbevia.bestring.models.cloudtabs;

import com.garbevia.bestring.models.AppliedCustomFee;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Body of the payment of a cloud tab (POST /api/v1/tabs/{id}/payments for a new payment, PUT
 * onto the stored one). id is the tab's id; updatedAt is the tab version the tablet last saw.
 * The totals are those of the whole payment; surcharge and grand total are worked out again from
 * the payments by CreditCardUtils just before sending.
 */
public class CloudTabToPay {

    private long id;
    private long orderId;
    private long tabletId;
    private long userId;
    private long updatedAt;
    private long timestamp;
    private BigDecimal tip;
    private BigDecimal surchargeTotal;
    private BigDecimal customFeeTotal;
    /**
     * The two grand totals are independent fields, and nothing here keeps grandTotal equal to the
     * earlier total plus tip, surcharge, custom fees and donation, so each must be set.
     */
    private BigDecimal grandTotalBeforeVariableCharges;
    private BigDecimal grandTotal;
    private BigDecimal roundUpDonationTotal;
    /**
     * Typed as ArrayList rather than List in both getter and setter, so callers must pass that
     * class; the list is kept by reference.
     */
    private ArrayList<AppliedCustomFee> customFees;
    /**
     * Null until set; the getter returns this same list, so adding to it changes what is sent.
     */
    private List<CloudTabPayment> payments;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setTabletId(long tabletId) {
        this.tabletId = tabletId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public BigDecimal getTip() {
        return tip;
    }

    public void setTip(BigDecimal tip) {
        this.tip = tip;
    }

    public BigDecimal getSurchargeTotal() {
        return surchargeTotal;
    }

    public void setSurchargeTotal(BigDecimal surchargeTotal) {
        this.surchargeTotal = surchargeTotal;
    }

    public BigDecimal getCustomFeeTotal() {
        return customFeeTotal;
    }

    public void setCustomFeeTotal(BigDecimal customFeeTotal) {
        this.customFeeTotal = customFeeTotal;
    }

    public BigDecimal getGrandTotalBeforeVariableCharges() {
        return grandTotalBeforeVariableCharges;
    }

    public void setGrandTotalBeforeVariableCharges(BigDecimal grandTotalBeforeVariableCharges) {
        this.grandTotalBeforeVariableCharges = grandTotalBeforeVariableCharges;
    }

    public BigDecimal getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(BigDecimal grandTotal) {
        this.grandTotal = grandTotal;
    }

    public BigDecimal getRoundUpDonationTotal() {
        return roundUpDonationTotal;
    }

    public void setRoundUpDonationTotal(BigDecimal roundUpDonationTotal) {
        this.roundUpDonationTotal = roundUpDonationTotal;
    }

    public ArrayList<AppliedCustomFee> getCustomFees() {
        return customFees;
    }

    public void setCustomFees(ArrayList<AppliedCustomFee> customFees) {
        this.customFees = customFees;
    }

    public List<CloudTabPayment> getPayments() {
        return payments;
    }

    public void setPayments(List<CloudTabPayment> payments) {
        this.payments = payments;
    }
}
