/*
 * Turns the server's copy of a tab into a Tab that the app can total and show, and merges new cart
 * lines into it. The constructor copies the header fields through Tab's setters and converts each
 * CloudTabItem into a TabProduct tied to this tab's id. It also keeps the order ids, updatedAt and
 * the stored payments so changes can be sent back. addCurrentShoppingCartItemsToCloudTab then
 * edits the tab's product list in place and returns only the products it touched, merged or new.
 */
package com.garbevia.bestring.models.cloudtabs;

import android.content.Context;

import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.StoredCloudTabPayment;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.TabProduct;
import com.garbevia.bestring.webservices.responses.FullCloudTabContent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A tab held on the server, downloaded to be shown, edited or paid here. It works as any tab
 * (totals, fees, statuses) and adds what the server needs back: its order ids, the version it
 * was downloaded at (updatedAt) and the payments the server stores against it.
 */
public class CloudTab extends Tab {

    private long orderId;
    private String orderTabletGeneratedId;
    private long updatedAt;
    private List<StoredCloudTabPayment> payments;

    /**
     * Builds the tab from the server's copy. Its lines carry their products, so nothing is looked
     * up on this tablet and the context is not needed for it.
     */
    public CloudTab(Context context, FullCloudTabContent content) {
        super();
        setId(content.getId());
        setLocal(false);
        setName(content.getName());
        // A missing status falls back to REGULAR_PRICE and a missing tip to zero, so neither
        // reaches Tab as null.
        setStatus(content.getStatus() != null ? content.getStatus() : TabStatus.REGULAR_PRICE);
        setMenuId(content.getMenuId());
        setLocationId(content.getLocationId());
        setOpenTimestamp(content.getOpenTimestamp());
        setTips(content.getTip() != null ? content.getTip() : BigDecimal.ZERO);
        setServiceFeeRate(content.getServiceFeeRate());
        setServiceFeeTaxRate(content.getServiceFeeTaxRate());
        setDiningPreference(content.getDiningPreference());
        setOrderNote(content.getOrderNote());
        setCreditCardInfo(content.getCreditCardInfo());
        setEmvPayment(content.getEmvPayment());
        // Lists from the content are copied, so edits to this tab don't change the downloaded
        // content, and a null list becomes an empty one.
        setDisplayMultiProductDiscountPromotions(content.getDisplayMultiProductDiscountPromotions() != null
                ? new ArrayList<>(content.getDisplayMultiProductDiscountPromotions()) : new ArrayList<>());

        // A null item list gives a tab with no products rather than a null list.
        List<TabProduct> tabProducts = new ArrayList<>();
        if (content.getItems() != null) {
            for (CloudTabItem item : content.getItems()) {
                // Each line gets this tab's id as its tab id, whatever the line itself held.
                tabProducts.add(item.toTabProduct(content.getId()));
            }
        }
        setTabProducts(tabProducts);

        // Only updatedAt has a setter; the order ids stay as downloaded.
        this.orderId = content.getOrderId();
        this.orderTabletGeneratedId = content.getOrderTabletGeneratedId();
        this.updatedAt = content.getUpdatedAt();
        this.payments = content.getPayments() != null ? new ArrayList<>(content.getPayments()) : new ArrayList<>();
    }

    public long getOrderId() {
        return orderId;
    }

    public String getOrderTabletGeneratedId() {
        return orderTabletGeneratedId;
    }

    /**
     * The server's version of the tab this copy matches.
     */
    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Payments the server stores against the tab (kept cards, declined attempts), oldest first.
     */
    public List<StoredCloudTabPayment> getPayments() {
        return payments;
    }

    /**
     * Adds the cart's lines to the tab and returns the tab products that changed. A line equal to
     * an undiscounted product already on the tab raises that product's quantity (it keeps its
     * server id and is to be updated); any other line becomes a new product with id 0, to be
     * created.
     */
    public List<TabProduct> addCurrentShoppingCartItemsToCloudTab(List<ShoppingCartItem> shoppingCartItems) {
        // An empty cart returns an empty list and leaves the tab unchanged.
        List<TabProduct> changedProducts = new ArrayList<>();
        for (ShoppingCartItem item : shoppingCartItems) {
            TabProduct existing = findProductToMergeWith(item);
            if (existing != null) {
                // Example: the tab holds 2 of an undiscounted product and the cart line adds 3
                // equal ones. The quantity becomes 5, the cart line's timestamps are appended, and
                // the product is listed as changed.
                existing.setQuantity(existing.getQuantity() + item.getQuantity());
                existing.getAddingTimestamps().addAll(item.getAddingTimestamps());
                // Several cart lines can merge into one product, and this check keeps it in the
                // result only once.
                if (!containsSameObject(changedProducts, existing)) {
                    changedProducts.add(existing);
                }
            } else {
                // A new line takes this tab's id and joins the tab's list, so a later equal cart
                // line in the same call can merge into it.
                TabProduct product = new TabProduct(item);
                product.setTabId(getId());
                getTabProducts().add(product);
                changedProducts.add(product);
            }
        }
        return changedProducts;
    }

    /**
     * Only lines without discounts are merged, as a discount's amount was worked out for the
     * quantity it was given on.
     */
    private TabProduct findProductToMergeWith(ShoppingCartItem item) {
        // A discounted cart line always becomes a new product.
        if (!item.getDiscounts().isEmpty()) {
            return null;
        }
        for (TabProduct product : getTabProducts()) {
            // The first undiscounted product in tab order that equals the cart line is chosen.
            // Which fields count is decided by TabProduct's equals.
            if (product.getDiscounts().isEmpty() && product.equals(item)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Checks by reference, where List.contains would use equals and could treat two different but
     * equal products as one.
     */
    private static boolean containsSameObject(List<TabProduct> products, TabProduct product) {
        for (TabProduct candidate : products) {
            if (candidate == product) {
                return true;
            }
        }
        return false;
    }
}
