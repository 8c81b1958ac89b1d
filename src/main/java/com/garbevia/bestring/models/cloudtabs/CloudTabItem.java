/*
 * Carries one tab line to and from the server. The ShoppingCartItem constructor takes a snapshot
 * of a line and copies its lists, so later edits to the cart don't alter what is sent. Gson builds
 * downloaded lines through the private constructor and may leave any field null. toTabProduct
 * turns such a line back into a TabProduct, filling empty lists and default statuses where fields
 * are null, and sets the fields in the order the TabProduct setters need.
 */
package com.garbevia.bestring.models.cloudtabs;

import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.models.OrderItemDiscount;
import com.garbevia.bestring.models.Product;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.ShoppingCartItemModifier;
import com.garbevia.bestring.models.SubShoppingCartItem;
import com.garbevia.bestring.models.TabProduct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One line of a cloud tab as the server keeps it. It carries the whole line (the product, as a
 * local tab row keeps it too, with its modifiers, combo options and discounts), so a downloaded
 * tab gives back the same cart lines. id is the server's id of the line, 0 for a line not yet
 * on the server. totalPrice and tax are the line's total before tax and its tax when it was
 * taken, for the server's totals.
 */
public class CloudTabItem {

    private long id;
    private Product product;
    private int quantity;
    private BigDecimal finalPriceBeforeDiscounts;
    private BigDecimal finalPrice;
    private ProductStatus status;
    /**
     * The status the line had before it was discounted.
     */
    private ProductStatus originalStatus;
    private List<OrderItemDiscount> discounts;
    private List<ShoppingCartItemModifier> modifiers;
    private List<SubShoppingCartItem> subShoppingCartItems;
    private List<Long> addingTimestamps;
    /**
     * Boxed, so it can be null; it is passed on unchanged.
     */
    private Long groupCreationTimestamp;
    private BigDecimal totalPrice;
    private BigDecimal tax;

    /**
     * For Gson, which builds the lines of a downloaded tab.
     */
    private CloudTabItem() {
    }

    /**
     * Takes the line as it is now. Tab products come in through here as well.
     */
    public CloudTabItem(ShoppingCartItem item) {
        this.id = item.getId();
        this.product = item.getProduct();
        this.quantity = item.getQuantity();
        this.finalPriceBeforeDiscounts = item.getFinalPriceBeforeDiscounts();
        this.finalPrice = item.getFinalPrice();
        this.status = item.getStatus();
        this.originalStatus = item.getOriginalStatus();
        // Each list is copied, so the snapshot doesn't share lists with the cart line. A null list
        // on the item throws NullPointerException here.
        this.discounts = new ArrayList<>(item.getDiscounts());
        this.modifiers = new ArrayList<>(item.getModifiers());
        this.subShoppingCartItems = new ArrayList<>(item.getSubShoppingCartItems());
        this.addingTimestamps = new ArrayList<>(item.getAddingTimestamps());
        this.groupCreationTimestamp = item.getGroupCreationTimestamp();
        // Read once here and never recomputed, so they keep the prices the line had when it was
        // taken.
        this.totalPrice = item.getTotalPrice();
        this.tax = item.getTotalTax();
    }

    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    public BigDecimal getTax() {
        return tax;
    }

    /**
     * The line as a product of the tab with the given id. Lists the server left out come back
     * empty.
     */
    TabProduct toTabProduct(long tabId) {
        TabProduct tabProduct = new TabProduct();
        tabProduct.setId(id);
        tabProduct.setTabId(tabId);
        // setProduct starts the line from the product, so what the line itself holds is set after.
        tabProduct.setProduct(product);
        // Copies, so the tab product and this item never share lists; null lists become empty
        // ones.
        tabProduct.setModifiers(modifiers != null ? new ArrayList<>(modifiers) : new ArrayList<>());
        tabProduct.setSubShoppingCartItems(subShoppingCartItems != null ? new ArrayList<>(subShoppingCartItems) : new ArrayList<>());
        tabProduct.setQuantity(quantity);
        // A null price leaves the value that setProduct gave the line rather than overwriting it.
        if (finalPriceBeforeDiscounts != null) {
            tabProduct.setFinalPriceBeforeDiscounts(finalPriceBeforeDiscounts);
        }
        if (finalPrice != null) {
            tabProduct.setFinalPrice(finalPrice);
        }
        // Setting the original status first keeps it when the line is DISCOUNTED.
        if (originalStatus != null) {
            tabProduct.setStatus(originalStatus);
        }
        // Set even after originalStatus, so the line always ends with its own status, and a line
        // saved without one reads as REGULAR_PRICE.
        tabProduct.setStatus(status != null ? status : ProductStatus.REGULAR_PRICE);
        tabProduct.setDiscounts(discounts != null ? new ArrayList<>(discounts) : new ArrayList<>());
        tabProduct.setAddingTimestamps(addingTimestamps != null ? new ArrayList<>(addingTimestamps) : new ArrayList<>());
        // Passed on as stored, null included.
        tabProduct.setGroupCreationTimestamp(groupCreationTimestamp);
        return tabProduct;
    }
}
