/*
 * Represents a tab line as a ShoppingCartItem that also carries the owning tab's id and a
 * print-selection tick. The copying constructor builds an unsaved line from a cart line, copying
 * each part in an order that stops setProduct from overwriting them. addDiscount with keepTabPrice
 * discounts a line from the unit price it already holds, instead of letting the parent reprice it
 * from the product.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.utils.Constants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * A line of a tab: a cart line that belongs to the tab with tabId. Loading a tab into the cart
 * puts these objects themselves in the cart. checked is the tick of the print selection and is
 * neither stored nor sent.
 */
public class TabProduct extends ShoppingCartItem {
    private long tabId;
    /**
     * transient keeps Gson and Java serialisation from writing the tick, so every rebuilt object
     * starts with it false.
     */
    private transient boolean checked;

    public TabProduct() {
        super();
    }

    /**
     * A new line (id 0, not yet stored) holding a copy of the cart line: product, modifiers,
     * combo options, quantity, prices, status, discounts and timestamps.
     */
    public TabProduct(ShoppingCartItem item) {
        super();
        // setProduct rebuilds modifiers and combo options from the product, so the line's own
        // ones are copied in afterwards.
        setProduct(item.getProduct());
        List<ShoppingCartItemModifier> modifiers = new ArrayList<>();
        for (ShoppingCartItemModifier modifier : item.getModifiers()) {
            modifiers.add(modifier.copy());
        }
        setModifiers(modifiers);
        List<SubShoppingCartItem> subShoppingCartItems = new ArrayList<>();
        for (SubShoppingCartItem subShoppingCartItem : item.getSubShoppingCartItems()) {
            subShoppingCartItems.add(subShoppingCartItem.copy());
        }
        setSubShoppingCartItems(subShoppingCartItems);
        setQuantity(item.getQuantity());
        // Prices are taken as the cart line holds them, not worked out again from the product.
        setFinalPriceBeforeDiscounts(item.getFinalPriceBeforeDiscounts());
        setFinalPrice(item.getFinalPrice());
        // Setting the original status first keeps it when the line is DISCOUNTED.
        setStatus(item.getOriginalStatus());
        setStatus(item.getStatus());
        List<OrderItemDiscount> discounts = new ArrayList<>();
        for (OrderItemDiscount discount : item.getDiscounts()) {
            // Each discount is copied, so discounting the tab line later leaves the cart line's
            // discounts unchanged.
            discounts.add(discount.copy());
        }
        setDiscounts(discounts);
        // A new list, so timestamps added later to either line stay with that line only.
        setAddingTimestamps(new ArrayList<>(item.getAddingTimestamps()));
        setGroupCreationTimestamp(item.getGroupCreationTimestamp());
    }

    public long getTabId() {
        return tabId;
    }

    public void setTabId(long tabId) {
        this.tabId = tabId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Adds a discount as addDiscount(type, percentage) does. With keepTabPrice, a line with no
     * discount yet is discounted from the unit price the tab holds for it (a cloud tab line keeps
     * the price the server has) instead of the price worked out again from the product. For
     * example 2 × 6.00 held on the tab at 25 % records 3.00 and leaves 4.50 a unit, even if the
     * product now costs more.
     */
    public void addDiscount(DiscountType type, BigDecimal percentage, boolean keepTabPrice) {
        // Falls back to the parent's addDiscount when the tab price is not to be kept, when the
        // line already has a discount, or when it holds no unit price.
        if (!keepTabPrice || !getDiscounts().isEmpty() || getFinalPrice() == null) {
            addDiscount(type, percentage);
            return;
        }
        BigDecimal unitPrice = getFinalPrice();
        BigDecimal totalBefore = unitPrice.multiply(BigDecimal.valueOf(getQuantity()));
        // A null percentage counts as 0 and gives a discount amount of zero.
        BigDecimal amount = totalBefore.multiply(percentage == null ? BigDecimal.ZERO : percentage)
                .divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
        // Caps the discount at the line total, so a percentage above 100 cannot push the price
        // below zero.
        if (amount.compareTo(totalBefore) > 0) {
            amount = totalBefore;
        }

        OrderItemDiscount discount = new OrderItemDiscount();
        discount.setType(type);
        discount.setPercentage(percentage);
        discount.setAmount(amount);
        discount.setAmountRedeemed(amount);
        // Sequence 1, because this path only runs on a line with no discounts yet.
        discount.setSequence(1);
        getDiscounts().add(discount);

        // The held unit price is recorded as the price before discounts, so the line keeps the
        // tab's price rather than the product's current price.
        setFinalPriceBeforeDiscounts(unitPrice);
        setStatus(ProductStatus.DISCOUNTED);
        // A zero quantity would divide by zero, so in that case the final price is left as it was.
        // Otherwise it is kept to six places: 10.00 over 3 units gives 3.333333.
        if (getQuantity() > 0) {
            setFinalPrice(totalBefore.subtract(amount).divide(BigDecimal.valueOf(getQuantity()), 6, RoundingMode.HALF_UP));
        }
        // Runs last, once the unit price, discount and status are in place, so the parent's
        // recalculation sees them.
        recalculateSubItemsPriceAndModifiersPriceAndDiscounts();
    }
}
