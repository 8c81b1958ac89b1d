/*
 * Holds the product picked for one combo selection, the modifiers on it, and the tax rate of the
 * combo product. getPriceChange gives the undiscounted amount this option adds. finalPriceChange
 * holds the discounted upcharge that the line's discount logic stores through setFinalPriceChange,
 * and setProduct resets it to the product's upcharge. Helpers in ShoppingCartItem join the
 * modifier names and compare modifier lists without regard to order. copy and equals let combo
 * lines be duplicated and matched by their content.
 */
package com.garbevia.bestring.models;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The product chosen for one selection of a combo line, with its own modifiers. Its upcharge is
 * taxed at the rate of the combo product.
 */
public class SubShoppingCartItem {
    private Product product;
    private double taxRate;
    private List<ShoppingCartItemModifier> modifiers = new ArrayList<>();
    /**
     * The product's upcharge after the line's discounts.
     */
    private BigDecimal finalPriceChange;

    /**
     * For Gson, which rebuilds stored tab lines.
     */
    private SubShoppingCartItem() {
    }

    public SubShoppingCartItem(double taxRate) {
        this.taxRate = taxRate;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
        // Choosing a product drops any earlier discounted upcharge, so setFinalPriceChange has to
        // be called after setProduct, not before it.
        this.finalPriceChange = product == null ? BigDecimal.ZERO : product.getPriceChange();
    }

    /**
     * Never null.
     */
    public List<ShoppingCartItemModifier> getModifiers() {
        // A deserialised object can hold a null list, so the list is created here and callers can
        // always add to what is returned.
        if (modifiers == null) {
            modifiers = new ArrayList<>();
        }
        return modifiers;
    }

    /**
     * What this option adds to the combo's unit price before discounts: the product's upcharge
     * and its modifiers.
     */
    public BigDecimal getPriceChange() {
        BigDecimal priceChange = product == null ? BigDecimal.ZERO : product.getPriceChange();
        for (ShoppingCartItemModifier modifier : getModifiers()) {
            // Adds each modifier's undiscounted price. For example, an upcharge of 1.00 with
            // modifiers at 0.50 and 0.25 gives 1.75.
            priceChange = priceChange.add(modifier.getPrice());
        }
        return priceChange;
    }

    public BigDecimal getFinalPriceChange() {
        if (finalPriceChange == null) {
            // With no stored value, this falls back to the product's undiscounted upcharge alone;
            // unlike getPriceChange, it never adds the modifiers.
            return product == null ? BigDecimal.ZERO : product.getPriceChange();
        }
        return finalPriceChange;
    }

    public void setFinalPriceChange(BigDecimal finalPriceChange) {
        this.finalPriceChange = finalPriceChange;
    }

    public ArrayList<Modifier> getModifiersList() {
        ArrayList<Modifier> list = new ArrayList<>();
        for (ShoppingCartItemModifier modifier : getModifiers()) {
            list.add(modifier.getModifier());
        }
        return list;
    }

    /**
     * The modifiers separated by commas, e.g. "No onions, Bacon (+$1.50)".
     */
    public String getModifiersAsString() {
        return ShoppingCartItem.joinModifiers(getModifiers());
    }

    SubShoppingCartItem copy() {
        // The product is shared, but each modifier is copied, so changing the final prices on the
        // copy leaves this option's prices untouched.
        SubShoppingCartItem copy = new SubShoppingCartItem(taxRate);
        copy.product = product;
        copy.finalPriceChange = finalPriceChange;
        for (ShoppingCartItemModifier modifier : getModifiers()) {
            copy.modifiers.add(modifier.copy());
        }
        return copy;
    }

    /**
     * The same product with the same modifiers, in any order.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        SubShoppingCartItem other = (SubShoppingCartItem) obj;
        long productId = product == null ? 0 : product.getId();
        long otherProductId = other.product == null ? 0 : other.product.getId();
        return productId == otherProductId && ShoppingCartItem.sameElements(getModifiers(), other.getModifiers());
    }

    @Override
    public int hashCode() {
        // Summing the modifier hashes makes the hash independent of modifier order, which matches
        // equals.
        int hash = Long.hashCode(product == null ? 0 : product.getId());
        for (ShoppingCartItemModifier modifier : getModifiers()) {
            hash += modifier.hashCode();
        }
        return hash;
    }
}
