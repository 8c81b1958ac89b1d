/*
 * Describes one slot of a combo: its prompt, the ids of the products that may fill it, those
 * products resolved against the menu, and the one the customer picked. The ids survive
 * serialization, but loadedProducts is transient and must be rebuilt from the menu after loading.
 * selectedProduct is not transient, so the pick travels with the combo.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * One choice of a combo product, e.g. "Choose a side", offering some products of the menu by id.
 */
public class ComboSelection extends BaseModel {
    private String displayText;
    /**
     * Ids of the products offered, as keys of the menu's product map.
     */
    private List<Long> products;
    /**
     * The offered products looked up in the menu, cached by the screen that shows them.
     */
    private transient List<Product> loadedProducts;
    private Product selectedProduct;

    public String getDisplayText() {
        return displayText;
    }

    public List<Long> getProducts() {
        return products;
    }

    public List<Product> getLoadedProducts() {
        return loadedProducts;
    }

    public void setLoadedProducts(List<Product> loadedProducts) {
        this.loadedProducts = loadedProducts;
    }

    public Product getSelectedProduct() {
        return selectedProduct;
    }

    public void setSelectedProduct(Product selectedProduct) {
        this.selectedProduct = selectedProduct;
    }
}
