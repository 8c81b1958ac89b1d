/*
 * Holds one modifier picked on a cart line, the tax rate it is charged at, and two unit prices:
 * the price taken from the modifier when the line was built, and the final price the line's
 * discount logic writes back through setFinalPrice. The getters fall back so that an object
 * rebuilt with missing prices reads as zero, or as the undiscounted price. copy gives a separate
 * holder that shares the Modifier object. Equality by modifier id lets lines be compared whatever
 * their prices.
 */
package com.garbevia.bestring.models;

import java.math.BigDecimal;

/**
 * A modifier chosen on a cart line (or on a combo option of it). It is taxed at the rate of the
 * line's product, and its final price is its share of the line's discounted price.
 */
public class ShoppingCartItemModifier {
    private Modifier modifier;
    private double taxRate;
    /**
     * Unit price before discounts and tax.
     */
    private BigDecimal price;
    /**
     * Unit price after the line's discounts.
     */
    private BigDecimal finalPrice;

    /**
     * For Gson, which rebuilds stored tab lines.
     */
    private ShoppingCartItemModifier() {
    }

    public ShoppingCartItemModifier(Modifier modifier, double taxRate) {
        this.modifier = modifier;
        this.taxRate = taxRate;
        this.price = modifier.getPrice();
        // Until a discount is written back, the final price equals the price, so an undiscounted
        // line reads the same through both getters.
        this.finalPrice = this.price;
    }

    public Modifier getModifier() {
        return modifier;
    }

    public BigDecimal getPrice() {
        return price == null ? BigDecimal.ZERO : price;
    }

    public BigDecimal getFinalPrice() {
        return finalPrice == null ? getPrice() : finalPrice;
    }

    public void setFinalPrice(BigDecimal finalPrice) {
        this.finalPrice = finalPrice;
    }

    ShoppingCartItemModifier copy() {
        ShoppingCartItemModifier copy = new ShoppingCartItemModifier();
        copy.modifier = modifier;
        copy.taxRate = taxRate;
        copy.price = price;
        copy.finalPrice = finalPrice;
        return copy;
    }

    long getModifierId() {
        // 0 stands in for a missing modifier, so two holders without a modifier compare equal and
        // hash alike.
        return modifier == null ? 0 : modifier.getId();
    }

    /**
     * The same modifier, whatever the prices it was taken at.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        return getModifierId() == ((ShoppingCartItemModifier) obj).getModifierId();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getModifierId());
    }

    @Override
    public String toString() {
        return modifier == null ? "" : modifier.toString();
    }
}
