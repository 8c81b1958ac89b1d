/*
 * Wraps either a group header or a cart item as one row for display, with type telling which kind
 * it is. Group name and item are fixed at construction, while the grouped flag starts false and
 * can be changed later.
 */
package com.garbevia.bestring.models;

public class ShoppingCartDisplayItem {
    private Type type;
    private String groupName;
    private ShoppingCartItem item;
    private boolean isGroupedItem = false;

    public ShoppingCartDisplayItem(Type type, String groupName, ShoppingCartItem item) {
        this.type = type;
        this.groupName = groupName;
        this.item = item;
    }

    public Type getType() {
        return type;
    }

    public String getGroupName() {
        return groupName;
    }

    public ShoppingCartItem getItem() {
        return item;
    }

    public boolean isGroupedItem() {
        return isGroupedItem;
    }

    public void setGroupedItem(boolean groupedItem) {
        isGroupedItem = groupedItem;
    }

    public enum Type {
        GROUP_HEADER, SHOPPING_CART_ITEM
    }
}
