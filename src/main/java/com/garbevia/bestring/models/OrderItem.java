/*
 * Snapshot of a cart line for an order. The public constructor pulls product fields, prices, tax
 * and status from a ShoppingCartItem, copies its discounts, modifiers, sub-items and timestamps,
 * and builds the display text through describe and modifierNames. There are no setters, so after
 * construction a line is read only through its getters, with discount text coming from
 * OrderItemDiscount.describe.
 */
package com.garbevia.bestring.models;

import android.content.Context;
import android.util.Pair;

import com.garbevia.bestring.enums.ProductClass;
import com.garbevia.bestring.enums.ProductStatus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A line of an order as sent to the back end and kept with past orders: a snapshot of a cart line
 * taken when the order is built. Prices are before tax; subtotal is the line total and tax the tax
 * ShoppingCart allocated to it.
 */
public class OrderItem {
    private long productId;
    private Long productCatalogId;
    private String description;
    /**
     * The line as listed on screens and receipts: the product name with its attribute values and
     * its combo options or modifiers, e.g. "Burger (Fries, Coke [No ice])".
     */
    private String customDescription;
    private ProductClass productClass;
    private int quantity;
    /**
     * Undiscounted unit price, modifiers and combo upcharges included.
     */
    private BigDecimal unitPrice;
    /**
     * Unit price after the discounts.
     */
    private BigDecimal finalPrice;
    private BigDecimal subtotal;
    private double taxRate;
    private BigDecimal tax;
    private ProductStatus status;
    /**
     * These lists start empty, not null, so a line with nothing in them still iterates; the
     * no-argument constructor keeps that for rebuilt orders.
     */
    private List<OrderItemDiscount> discounts = new ArrayList<>();
    private List<ShoppingCartItemModifier> modifiers = new ArrayList<>();
    private List<SubShoppingCartItem> subItems = new ArrayList<>();
    private List<Long> addingTimestamps = new ArrayList<>();
    private Long groupCreationTimestamp;

    /**
     * For Gson, which rebuilds stored orders.
     */
    private OrderItem() {
    }

    /**
     * Copies the line as it is now; later changes to the cart line do not reach the order. Tab
     * lines come in through here as well.
     */
    public OrderItem(ShoppingCartItem shoppingCartItem) {
        Product product = shoppingCartItem.getProduct();
        // Without a product, productId stays 0, taxRate 0.0, and the catalog id, description and
        // class null; prices, tax and status still come from the cart line.
        if (product != null) {
            this.productId = product.getId();
            this.productCatalogId = product.getProductCatalogId();
            this.description = product.getDisplayName();
            this.productClass = product.getProductClass();
            this.taxRate = product.getTaxRate();
        }
        this.customDescription = describe(shoppingCartItem);
        this.quantity = shoppingCartItem.getQuantity();
        // The three prices come straight from the cart line's getters and are not recomputed here,
        // so they agree only as far as the cart kept them consistent.
        this.unitPrice = shoppingCartItem.getOriginalComboPrice();
        this.finalPrice = shoppingCartItem.getFinalPrice();
        this.subtotal = shoppingCartItem.getTotalPrice();
        this.tax = shoppingCartItem.getTotalTax();
        this.status = shoppingCartItem.getStatus();
        // Discounts, modifiers and sub-items are copied one by one, so a later edit of the cart's
        // objects cannot change an order already built.
        for (OrderItemDiscount discount : shoppingCartItem.getDiscounts()) {
            this.discounts.add(discount.copy());
        }
        for (ShoppingCartItemModifier modifier : shoppingCartItem.getModifiers()) {
            this.modifiers.add(modifier.copy());
        }
        for (SubShoppingCartItem subShoppingCartItem : shoppingCartItem.getSubShoppingCartItems()) {
            this.subItems.add(subShoppingCartItem.copy());
        }
        this.addingTimestamps.addAll(shoppingCartItem.getAddingTimestamps());
        this.groupCreationTimestamp = shoppingCartItem.getGroupCreationTimestamp();
    }

    private static String describe(ShoppingCartItem shoppingCartItem) {
        Product product = shoppingCartItem.getProduct();
        // Starts from the display name, or an empty string when there is no product or no name, so
        // the text never begins with null.
        StringBuilder text = new StringBuilder(product == null || product.getDisplayName() == null ? "" : product.getDisplayName());
        if (product != null && product.getAttributesSelected() != null) {
            StringBuilder attributes = new StringBuilder();
            for (Pair<String, String> attribute : product.getAttributesSelected()) {
                // Null values and the literal "Not Applicable" are dropped and the rest joined by
                // " - "; Large, Not Applicable and Red on a Shirt give "Shirt Large - Red".
                if (attribute.second != null && !attribute.second.equals("Not Applicable")) {
                    if (attributes.length() > 0) {
                        attributes.append(" - ");
                    }
                    attributes.append(attribute.second);
                }
            }
            if (attributes.length() > 0) {
                text.append(" ").append(attributes);
            }
        }
        StringBuilder options = new StringBuilder();
        // Combo sub-items come first: each one's name, followed by its own modifiers in brackets,
        // with commas between sub-items.
        for (SubShoppingCartItem subShoppingCartItem : shoppingCartItem.getSubShoppingCartItems()) {
            if (options.length() > 0) {
                options.append(", ");
            }
            options.append(subShoppingCartItem.getProduct() == null ? "" : subShoppingCartItem.getProduct().getDisplayName());
            if (!subShoppingCartItem.getModifiers().isEmpty()) {
                options.append(" [").append(modifierNames(subShoppingCartItem.getModifiers())).append("]");
            }
        }
        // The line's own modifiers are used only when the sub-item part came out empty; a Burger
        // with Bacon and Cheese and no sub-items gives "Burger (Bacon, Cheese)".
        if (options.length() == 0) {
            options.append(modifierNames(shoppingCartItem.getModifiers()));
        }
        // With neither sub-item text nor modifier names, a plain product keeps its bare name with
        // no empty parentheses.
        if (options.length() > 0) {
            text.append(" (").append(options).append(")");
        }
        return text.toString();
    }

    private static String modifierNames(List<ShoppingCartItemModifier> modifiers) {
        StringBuilder names = new StringBuilder();
        for (ShoppingCartItemModifier modifier : modifiers) {
            // Entries without a Modifier are skipped and leave no stray comma.
            if (modifier.getModifier() != null) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(modifier.getModifier().getName());
            }
        }
        return names.toString();
    }

    public String getCustomDescription() {
        return customDescription;
    }

    public int getQuantity() {
        return quantity;
    }

    public ProductStatus getStatus() {
        return status;
    }

    public List<OrderItemDiscount> getDiscounts() {
        return discounts;
    }

    public String getDiscountsAsString(Context context, String cashDiscountName) {
        return OrderItemDiscount.describe(context, discounts, cashDiscountName);
    }

    /**
     * The line total before tax.
     */
    public BigDecimal getTotalPrice() {
        return subtotal;
    }
}
