/*
 * Holds a page's name and its grid cells as a list of DisplayProduct.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * One page of a category: the cells of the product grid, in order.
 */
public class Page extends BaseModel {
    private String name;
    private List<DisplayProduct> displayProducts;

    public String getName() {
        return name;
    }

    public List<DisplayProduct> getDisplayProducts() {
        // Returns null when no list was set; this class gives no empty-list default.
        return displayProducts;
    }

    public void setDisplayProducts(List<DisplayProduct> displayProducts) {
        this.displayProducts = displayProducts;
    }
}
