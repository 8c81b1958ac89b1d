/*
 * Holds a grouped menu cell's appearance, its attribute sets and the products those sets lead to.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * A menu cell standing for several products that differ by attributes (e.g. a shirt in sizes and
 * colours). Tapping it lets the user pick the attributes that lead to one of its products.
 */
public class ProductGroup extends BaseModel {
    private String displayName;
    private String buttonColor;
    private String imageURL;
    private List<AttributeSet> attributeSets;
    /**
     * Has no default: this list and attributeSets may be null, and the getters return the stored
     * lists directly, so changes made through them reach the group.
     */
    private List<Product> products;

    public String getDisplayName() {
        return displayName;
    }

    public String getButtonColor() {
        return buttonColor;
    }

    public String getImageURL() {
        return imageURL;
    }

    public List<AttributeSet> getAttributeSets() {
        return attributeSets;
    }

    public List<Product> getProducts() {
        return products;
    }
}
