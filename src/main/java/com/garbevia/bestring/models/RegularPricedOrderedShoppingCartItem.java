/*
 * Pairs a cart line with one price; the ordering looks only at that price. Two lines with the same
 * price therefore compare as 0, while equals stays Object identity. The class does no checks, and
 * the price can only be set, not read back.
 */
package com.garbevia.bestring.models;

import java.math.BigDecimal;

/**
 * A regular-price cart line paired with its unit display price, so lines can be taken cheapest
 * first when item tokens are redeemed. A line without a price sorts last.
 */
public class RegularPricedOrderedShoppingCartItem implements Comparable<RegularPricedOrderedShoppingCartItem> {
    private ShoppingCartItem shoppingCartItem;
    private BigDecimal displayPrice;

    public ShoppingCartItem getShoppingCartItem() {
        return shoppingCartItem;
    }

    public void setShoppingCartItem(ShoppingCartItem shoppingCartItem) {
        this.shoppingCartItem = shoppingCartItem;
    }

    public void setDisplayPrice(BigDecimal displayPrice) {
        this.displayPrice = displayPrice;
    }

    @Override
    public int compareTo(RegularPricedOrderedShoppingCartItem other) {
        if (displayPrice == null) {
            // Two unpriced lines tie with each other, so a stable sort keeps them in their
            // incoming order.
            return other.displayPrice == null ? 0 : 1;
        }
        if (other.displayPrice == null) {
            return -1;
        }
        // BigDecimal.compareTo ignores scale, so 2.5 and 2.50 tie; for example, 1.00 sorts before
        // 2.50.
        return displayPrice.compareTo(other.displayPrice);
    }
}
