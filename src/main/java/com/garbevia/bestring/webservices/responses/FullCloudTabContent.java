/*
 * Read-only model of a server cloud tab, filled by Gson and exposed through getters with no
 * setters. Money and rates use mixed types: the tip is a BigDecimal, the service fee rate an int
 * and the tax rate on that fee a double. Objects and lists left out of the reply are null, and
 * primitives read as zero or false.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.enums.DiningPreference;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.DisplayMultiProductDiscountPromotion;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.StoredCloudTabPayment;
import com.garbevia.bestring.models.cloudtabs.CloudTabItem;

import java.math.BigDecimal;
import java.util.List;

/**
 * A cloud tab as the server holds it, with its lines and the payments stored against it.
 * updatedAt is the tab's version: it changes with every change the server takes, and requests
 * that change the tab send back the version they were built on.
 */
public class FullCloudTabContent {

    /**
     * The tab's own server id; orderId below is the id of the order behind the tab.
     */
    private long id;
    private long orderId;
    /**
     * The id this tablet generated for the tab's order when the tab was created.
     */
    private String orderTabletGeneratedId;
    private String name;
    /**
     * Null when the reply has no status or gives one that TabStatus does not name.
     */
    private TabStatus status;
    private long menuId;
    private long locationId;
    private long openTimestamp;
    private long updatedAt;
    /**
     * BigDecimal keeps the tip's decimal digits exact; the field is null when the reply has none.
     */
    private BigDecimal tip;
    /**
     * An int, while the tax rate on the fee is a double, so the two rates are read as different
     * types.
     */
    private int serviceFeeRate;
    private double serviceFeeTaxRate;
    private DiningPreference diningPreference;
    private String orderNote;
    /**
     * The card keyed in when the tab was opened, if any.
     */
    private CreditCardInfo creditCardInfo;
    /**
     * The card swiped when the tab was opened, if any.
     */
    private EmvSwipeData emvPayment;
    private List<DisplayMultiProductDiscountPromotion> displayMultiProductDiscountPromotions;
    /**
     * Null rather than empty when the reply leaves the field out.
     */
    private List<CloudTabItem> items;
    private List<StoredCloudTabPayment> payments;

    public long getId() {
        return id;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getOrderTabletGeneratedId() {
        return orderTabletGeneratedId;
    }

    public String getName() {
        return name;
    }

    public TabStatus getStatus() {
        return status;
    }

    public long getMenuId() {
        return menuId;
    }

    public long getLocationId() {
        return locationId;
    }

    public long getOpenTimestamp() {
        return openTimestamp;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public BigDecimal getTip() {
        return tip;
    }

    public int getServiceFeeRate() {
        return serviceFeeRate;
    }

    public double getServiceFeeTaxRate() {
        return serviceFeeTaxRate;
    }

    public DiningPreference getDiningPreference() {
        return diningPreference;
    }

    public String getOrderNote() {
        return orderNote;
    }

    public CreditCardInfo getCreditCardInfo() {
        return creditCardInfo;
    }

    public EmvSwipeData getEmvPayment() {
        return emvPayment;
    }

    public List<DisplayMultiProductDiscountPromotion> getDisplayMultiProductDiscountPromotions() {
        return displayMultiProductDiscountPromotions;
    }

    public List<CloudTabItem> getItems() {
        return items;
    }

    /**
     * Returns the list Gson built, not a copy, so a change to it changes this tab.
     */
    public List<StoredCloudTabPayment> getPayments() {
        return payments;
    }
}
