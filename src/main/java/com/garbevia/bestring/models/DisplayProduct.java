/*
 * Describes what one grid cell shows. The page product type chooses whether the cell uses product
 * or productGroup. Type, product and group have getters only and stay fixed once the cell is
 * built. counter and disabled are transient per-screen state that the screen sets as the cart
 * changes, and serializers that honour transient skip them.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.PageProductType;

/**
 * One cell of a menu page: a product or a product group, with the count of it in the cart. A cell
 * without a type is blank, and one without a product is an empty slot.
 */
public class DisplayProduct {
    private PageProductType pageProductType;
    private Product product;
    private ProductGroup productGroup;
    /**
     * Units of the product in the cart, shown on the cell.
     */
    private transient int counter;
    /**
     * Set while the product cannot be chosen, e.g. outside the bundle being filled.
     */
    private transient boolean disabled;

    public PageProductType getPageProductType() {
        return pageProductType;
    }

    public Product getProduct() {
        return product;
    }

    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
