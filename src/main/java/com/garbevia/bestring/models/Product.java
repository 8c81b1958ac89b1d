/*
 * Describes a menu product, with accessors that supply defaults for absent values. The two prices
 * fall back on each other, a missing upcharge becomes zero, a missing class becomes REGULAR, and
 * missing modifier and selection lists become empty lists stored on the object. equals and
 * hashCode use only the id, so two copies of one product match in sets and maps even when their
 * selected modifiers differ.
 */
package com.garbevia.bestring.models;

import android.util.Pair;

import com.garbevia.bestring.enums.ProductClass;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A product of a menu. The same instance is shared by the menu grid and every cart line of it, so
 * per-add choices (selected modifiers, combo selections) are read from it when a line is created
 * and cleared by the caller afterwards. Products are equal when their ids are.
 */
public class Product extends BaseModel {
    /**
     * Id of the catalog entry behind this menu product; promotions refer to products by it.
     */
    private Long productCatalogId;
    private String displayName;
    /**
     * Unit price before tax.
     */
    private BigDecimal price;
    /**
     * Unit price as shown: equal to price on tax-exclusive menus, tax included on inclusive ones.
     */
    private BigDecimal displayPrice;
    /**
     * Percent, e.g. 8.25.
     */
    private double taxRate;
    /**
     * Extra charged when this product is chosen as a combo option.
     */
    private BigDecimal priceChange;
    private ProductClass productClass;
    private String buttonColor;
    private String imageURL;
    private List<Modifier> modifiers;
    /**
     * The choices a combo product is made of, in order.
     */
    private List<ComboSelection> selections;
    private List<Modifier> selectedModifiers;
    /**
     * For a product picked from a product group: pairs of attribute set name and attribute value
     * name, e.g. ("Size", "Large"). "Not Applicable" values are not shown.
     */
    private List<Pair<String, String>> attributesSelected;

    public Long getProductCatalogId() {
        return productCatalogId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Falls back to the display price for products that only know the shown price, such as tab
     * lines stored before the full product was kept.
     */
    public BigDecimal getPrice() {
        // Returns null only when both prices are null.
        return price != null ? price : displayPrice;
    }

    public BigDecimal getDisplayPrice() {
        // Mirrors getPrice. For example, with only price known at 4.00, both getters return 4.00.
        return displayPrice != null ? displayPrice : price;
    }

    public void setDisplayPrice(BigDecimal displayPrice) {
        this.displayPrice = displayPrice;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getPriceChange() {
        // Lets toString compare against zero without a null check.
        return priceChange == null ? BigDecimal.ZERO : priceChange;
    }

    /**
     * A product sent without a class is a regular one.
     */
    public ProductClass getProductClass() {
        return productClass == null ? ProductClass.REGULAR : productClass;
    }

    public String getButtonColor() {
        return buttonColor;
    }

    public String getImageURL() {
        return imageURL;
    }

    /**
     * Never null: a product without modifiers has an empty list.
     */
    public List<Modifier> getModifiers() {
        // The new list is stored, so later calls return the same list, and items that callers add
        // stay on this shared product.
        if (modifiers == null) {
            modifiers = new ArrayList<>();
        }
        return modifiers;
    }

    /**
     * Never null: a product that is not a combo has an empty list.
     */
    public List<ComboSelection> getSelections() {
        if (selections == null) {
            selections = new ArrayList<>();
        }
        return selections;
    }

    public List<Modifier> getSelectedModifiers() {
        // Unlike getModifiers, there is no empty default. This returns null until set, and the
        // caller's list is stored directly.
        return selectedModifiers;
    }

    public void setSelectedModifiers(List<Modifier> selectedModifiers) {
        this.selectedModifiers = selectedModifiers;
    }

    public List<Pair<String, String>> getAttributesSelected() {
        // Null for products not picked from a group; this class has no setter for it.
        return attributesSelected;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a Product with
        // the same id.
        if (obj == null || getClass() != obj.getClass()) return false;
        return getId() == ((Product) obj).getId();
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, so equal products get equal hash codes.
        return Long.hashCode(getId());
    }

    /**
     * The name, followed by the combo upcharge when there is one, e.g. "Large fries (+$1.00)".
     */
    @Override
    public String toString() {
        // A zero or negative upcharge prints the name alone. A positive one is formatted in the
        // currency the shared cart reports.
        if (getPriceChange().compareTo(BigDecimal.ZERO) > 0) {
            return displayName + " (+" + DisplayPriceFormatter.format(getPriceChange(), ShoppingCart.getInstance().getShoppingCartCurrency()) + ")";
        }
        return displayName;
    }
}
