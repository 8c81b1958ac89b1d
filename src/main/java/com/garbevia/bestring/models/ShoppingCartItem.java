/*
 * Keeps one cart line's prices consistent while it is edited. setProduct copies the product's
 * selections into the line. addDiscount and recalculateFinalPrice rebuild the discount chain and
 * the final price, and both then call recalculateSubItemsPriceAndModifiersPriceAndDiscounts to
 * scale the modifiers and combo options to match. The tax and cash-discount reads look up the menu
 * held by the ShoppingCart singleton, so their results follow that menu. setModifiers,
 * setSubShoppingCartItems and setFinalPriceBeforeDiscounts keep the allocations, unlike the other
 * setters that change the price. equals, hashCode and compareTo decide which lines merge and the
 * order of the cart.
 */
package com.garbevia.bestring.models;

import android.content.Context;

import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.ProductClass;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.TaxType;
import com.garbevia.bestring.utils.Constants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One line of the cart: a product, how many of it, the modifiers and combo options chosen for it
 * and the discounts on it.
 *
 * Prices are per unit and before tax. The undiscounted unit price (getOriginalComboPrice) is the
 * product's price plus its modifiers and the upcharges of its combo options; finalPrice is that
 * price after every discount, kept to 6 decimals so that quantity × finalPrice gives the line
 * total. ShoppingCart spreads the tax of each rate over the lines (allocatedTax) and, for
 * tax-inclusive lines, the pre-tax subtotal as well (allocatedSubtotal). Any change to the line
 * drops those allocations until ShoppingCart works them out again.
 */
public class ShoppingCartItem extends BaseModel implements Comparable<ShoppingCartItem> {
    /**
     * Held by reference: clone shares the product, so edits to the product reach every copy of the
     * line.
     */
    private Product product;
    /**
     * There is no range check; with 0 or fewer units, discounting leaves the unit price unchanged
     * (see unitPriceAfter).
     */
    private int quantity;
    /**
     * Starts at zero, so a line that is never given a product totals zero.
     */
    private BigDecimal finalPrice = BigDecimal.ZERO;
    /**
     * The unit price the discount chain started from; it is set by setProduct, by the first
     * addDiscount and by recalculateFinalPrice.
     */
    private BigDecimal finalPriceBeforeDiscounts = BigDecimal.ZERO;
    private ProductStatus status = ProductStatus.REGULAR_PRICE;
    /**
     * The status the line had before it became DISCOUNTED, shown for lines of a bundle and
     * restored when a bundle falls apart.
     */
    private ProductStatus originalStatus = ProductStatus.REGULAR_PRICE;
    /**
     * Applied in list order, each discount to the price the previous one left.
     */
    private List<OrderItemDiscount> discounts = new ArrayList<>();
    private List<ShoppingCartItemModifier> modifiers = new ArrayList<>();
    private List<SubShoppingCartItem> subShoppingCartItems = new ArrayList<>();
    /**
     * When each unit was added, oldest first; one entry per unit.
     */
    private List<Long> addingTimestamps = new ArrayList<>();
    /**
     * Shared by the lines of one bundle; null for lines outside any bundle.
     */
    private Long groupCreationTimestamp;
    /**
     * Both fields are transient, so they are not serialized; null means not allocated, and then
     * getTotalPrice and getTotalTax work the values out from the line itself.
     */
    private transient BigDecimal allocatedTax;
    private transient BigDecimal allocatedSubtotal;

    public Product getProduct() {
        return product;
    }

    /**
     * Starts the line from the product as it stands: the modifiers selected on it and, for a
     * combo, the product chosen in each selection (with that product's selected modifiers) are
     * copied into the line, and the line is priced at the undiscounted unit price.
     */
    public void setProduct(Product product) {
        this.product = product;
        // New lists every time, so modifiers and combo options from an earlier product never carry
        // over; the discounts, quantity and status are kept.
        this.modifiers = new ArrayList<>();
        this.subShoppingCartItems = new ArrayList<>();
        if (product != null) {
            if (product.getSelectedModifiers() != null) {
                for (Modifier modifier : product.getSelectedModifiers()) {
                    // Modifiers take the parent product's tax rate.
                    modifiers.add(new ShoppingCartItemModifier(modifier, product.getTaxRate()));
                }
            }
            // getSelections is iterated without a null check, so the product must return a list
            // here. A selection with nothing chosen adds no sub-item.
            for (ComboSelection selection : product.getSelections()) {
                Product selectedProduct = selection.getSelectedProduct();
                if (selectedProduct != null) {
                    // Sub-items also use the parent's tax rate, not the tax rate of the selected
                    // product.
                    SubShoppingCartItem subShoppingCartItem = new SubShoppingCartItem(product.getTaxRate());
                    subShoppingCartItem.setProduct(selectedProduct);
                    if (selectedProduct.getSelectedModifiers() != null) {
                        for (Modifier modifier : selectedProduct.getSelectedModifiers()) {
                            subShoppingCartItem.getModifiers().add(new ShoppingCartItemModifier(modifier, product.getTaxRate()));
                        }
                    }
                    subShoppingCartItems.add(subShoppingCartItem);
                }
            }
        }
        // The line is priced only after the lists are filled, because getOriginalComboPrice sums
        // them. Existing discounts are not applied again here; recalculateFinalPrice does that.
        this.finalPriceBeforeDiscounts = getOriginalComboPrice();
        this.finalPrice = this.finalPriceBeforeDiscounts;
        clearTaxAllocation();
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
        clearTaxAllocation();
    }

    public BigDecimal getFinalPrice() {
        return finalPrice;
    }

    public void setFinalPrice(BigDecimal finalPrice) {
        this.finalPrice = finalPrice;
        clearTaxAllocation();
    }

    public BigDecimal getFinalPriceBeforeDiscounts() {
        return finalPriceBeforeDiscounts;
    }

    public void setFinalPriceBeforeDiscounts(BigDecimal finalPriceBeforeDiscounts) {
        this.finalPriceBeforeDiscounts = finalPriceBeforeDiscounts;
    }

    public ProductStatus getStatus() {
        return status;
    }

    /**
     * Any status other than DISCOUNTED is also remembered as the original status.
     */
    public void setStatus(ProductStatus status) {
        if (status != ProductStatus.DISCOUNTED) {
            this.originalStatus = status;
        }
        this.status = status;
        clearTaxAllocation();
    }

    public ProductStatus getOriginalStatus() {
        return originalStatus;
    }

    public List<OrderItemDiscount> getDiscounts() {
        return discounts;
    }

    /**
     * null empties the list, so a line can be stripped of its discounts this way.
     */
    public void setDiscounts(List<OrderItemDiscount> discounts) {
        // The given list is stored as it is, so later changes to that list change the line.
        this.discounts = discounts == null ? new ArrayList<>() : discounts;
        clearTaxAllocation();
    }

    public List<ShoppingCartItemModifier> getModifiers() {
        return modifiers;
    }

    public void setModifiers(List<ShoppingCartItemModifier> modifiers) {
        // Does not clear the allocation; after changing modifiers, recalculateFinalPrice clears it
        // through setFinalPrice.
        this.modifiers = modifiers == null ? new ArrayList<>() : modifiers;
    }

    public List<SubShoppingCartItem> getSubShoppingCartItems() {
        return subShoppingCartItems;
    }

    public void setSubShoppingCartItems(List<SubShoppingCartItem> subShoppingCartItems) {
        this.subShoppingCartItems = subShoppingCartItems == null ? new ArrayList<>() : subShoppingCartItems;
    }

    public List<Long> getAddingTimestamps() {
        return addingTimestamps;
    }

    public void setAddingTimestamps(List<Long> addingTimestamps) {
        this.addingTimestamps = addingTimestamps == null ? new ArrayList<>() : addingTimestamps;
    }

    public Long getGroupCreationTimestamp() {
        return groupCreationTimestamp;
    }

    public void setGroupCreationTimestamp(Long groupCreationTimestamp) {
        this.groupCreationTimestamp = groupCreationTimestamp;
    }

    public void setAllocatedTax(BigDecimal allocatedTax) {
        this.allocatedTax = allocatedTax;
    }

    public void setAllocatedSubtotal(BigDecimal allocatedSubtotal) {
        this.allocatedSubtotal = allocatedSubtotal;
    }

    private void clearTaxAllocation() {
        this.allocatedTax = null;
        this.allocatedSubtotal = null;
    }

    /**
     * Undiscounted unit price before tax: the product's price, its modifiers and the upcharges of
     * its combo options with their modifiers.
     */
    public BigDecimal getOriginalComboPrice() {
        // A missing product or a missing price counts as zero, so only the add-ons remain.
        BigDecimal price = product == null || product.getPrice() == null ? BigDecimal.ZERO : product.getPrice();
        return price.add(getAddOnsPrice());
    }

    /**
     * Uses each modifier's getPrice, not the discounted getFinalPrice, so discounts never lower
     * this sum.
     */
    private BigDecimal getAddOnsPrice() {
        BigDecimal addOns = BigDecimal.ZERO;
        for (ShoppingCartItemModifier modifier : modifiers) {
            addOns = addOns.add(modifier.getPrice());
        }
        for (SubShoppingCartItem subShoppingCartItem : subShoppingCartItems) {
            addOns = addOns.add(subShoppingCartItem.getPriceChange());
        }
        return addOns;
    }

    /**
     * Undiscounted total as shown to the customer: on a tax-inclusive menu the product's display
     * price and the add-ons are tax included, otherwise this is the pre-tax total.
     */
    public BigDecimal getDisplayPriceTotal() {
        // The product's display price is used as it is, while the add-ons are raised by the tax
        // rate below on an inclusive menu. Discounts and finalPrice play no part here.
        BigDecimal unitPrice = product == null || product.getDisplayPrice() == null ? BigDecimal.ZERO : product.getDisplayPrice();
        BigDecimal addOns = getAddOnsPrice();
        if (isTaxInclusiveMenu() && product != null) {
            // For example, add-ons of 2.00 at 8.25% become 2.00 × 108.25 / 100 = 2.165, which
            // rounds to 2.17. Rounding happens per unit, before the total is multiplied by the
            // quantity.
            addOns = addOns.multiply(BigDecimal.valueOf(100 + product.getTaxRate()))
                    .divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
        }
        return unitPrice.add(addOns).multiply(BigDecimal.valueOf(quantity));
    }

    /**
     * The line's total before tax: the allocated subtotal of a tax-inclusive line, otherwise
     * quantity × finalPrice.
     */
    public BigDecimal getTotalPrice() {
        // The allocated subtotal already covers the whole line, so the quantity is not applied
        // again.
        if (allocatedSubtotal != null) {
            return allocatedSubtotal;
        }
        // For example, 3 × 4.500000 = 13.500000; the scale is kept and is not rounded to cents.
        return (finalPrice == null ? BigDecimal.ZERO : finalPrice).multiply(BigDecimal.valueOf(quantity));
    }

    /**
     * The tax ShoppingCart allocated to the line. Until it has, the line's own tax at 4 decimals:
     * taken out of the display total of a regular-price line on a tax-inclusive menu, added on top
     * of the total otherwise.
     */
    public BigDecimal getTotalTax() {
        if (allocatedTax != null) {
            return allocatedTax;
        }
        double taxRate = product == null ? 0 : product.getTaxRate();
        // Only regular-price lines on an inclusive menu take the tax out of the display total.
        // Discounted lines work from finalPrice, which is before tax.
        if (isTaxInclusiveMenu() && status == ProductStatus.REGULAR_PRICE) {
            // For example, a display total of 10.83 at 8.25% gives 10.83 × 8.25 / 108.25 = 0.8254.
            // BigDecimal.valueOf keeps a double rate such as 8.25 as that decimal.
            return getDisplayPriceTotal()
                    .multiply(BigDecimal.valueOf(taxRate))
                    .divide(BigDecimal.valueOf(taxRate + 100), 4, RoundingMode.HALF_UP);
        }
        // For example, 12.00 at 8.25% gives 0.9900.
        return getTotalPrice()
                .multiply(BigDecimal.valueOf(taxRate))
                .divide(Constants.BIG_DECIMAL_HUNDRED, 4, RoundingMode.HALF_UP);
    }

    /**
     * The total the line would have with the menu's cash discount on top of its discounts. Lines
     * with nothing to pay and lines already cash discounted keep their total.
     */
    public BigDecimal getCashDiscountedTotalPrice() {
        // The menu is read from the ShoppingCart singleton on every call.
        Menu menu = ShoppingCart.getInstance().getMenu();
        // Only the last discount is checked for CASH_DISCOUNTED. A missing menu, missing tender
        // types or missing cash settings leave the total as it is.
        if (getTotalPrice().compareTo(BigDecimal.ZERO) <= 0
                || (!discounts.isEmpty() && discounts.get(discounts.size() - 1).getType() == DiscountType.CASH_DISCOUNTED)
                || menu == null || menu.getTenderTypes() == null || menu.getTenderTypes().getCash() == null) {
            return getTotalPrice();
        }
        // Works on a clone, so this line keeps its own discounts and price. The clone has no
        // allocation, so its total is quantity × finalPrice; for example, 20.00 at 3% gives 19.40.
        ShoppingCartItem copy = clone();
        copy.addDiscount(DiscountType.CASH_DISCOUNTED, BigDecimal.valueOf(menu.getTenderTypes().getCash().getCashDiscountPercentage()));
        return copy.getTotalPrice();
    }

    /**
     * Takes percentage off the line's current price (the undiscounted price when the line has no
     * discounts yet) and records it as the next discount. Example: 2 × 6.00 at 25% records 3.00
     * and leaves a final price of 4.50.
     */
    public void addDiscount(DiscountType type, BigDecimal percentage) {
        // The first discount starts from a freshly computed undiscounted price; each later one
        // stacks on the finalPrice left by the one before.
        BigDecimal unitPrice = discounts.isEmpty() ? getOriginalComboPrice() : finalPrice;
        if (discounts.isEmpty()) {
            finalPriceBeforeDiscounts = unitPrice;
        }
        // The amount is computed on the whole line rather than per unit, so it is rounded to cents
        // only once.
        BigDecimal totalBefore = unitPrice.multiply(BigDecimal.valueOf(quantity));
        BigDecimal amount = discountAmount(totalBefore, percentage);

        OrderItemDiscount discount = new OrderItemDiscount();
        discount.setType(type);
        discount.setPercentage(percentage);
        discount.setAmount(amount);
        // amountRedeemed starts equal to amount; for coupons, recalculateFinalPrice can later make
        // the two differ.
        discount.setAmountRedeemed(amount);
        discount.setSequence(discounts.size() + 1);
        discounts.add(discount);

        // Going through setStatus lets originalStatus keep the status the line had before the
        // discount. setFinalPrice then clears the tax allocation.
        setStatus(ProductStatus.DISCOUNTED);
        setFinalPrice(unitPriceAfter(totalBefore, amount, unitPrice));
        // Brings the modifier and combo option prices in line with the new final price.
        recalculateSubItemsPriceAndModifiersPriceAndDiscounts();
    }

    private static BigDecimal discountAmount(BigDecimal totalBefore, BigDecimal percentage) {
        // A null percentage takes nothing off. For example, 10.00 at 33 gives 3.30, and 120% of
        // 5.00 is capped below to 5.00.
        BigDecimal amount = totalBefore.multiply(percentage == null ? BigDecimal.ZERO : percentage)
                .divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
        // A discount never takes more than the line is worth.
        return amount.compareTo(totalBefore) > 0 ? totalBefore : amount;
    }

    private BigDecimal unitPriceAfter(BigDecimal totalBefore, BigDecimal amount, BigDecimal unitPrice) {
        // With no units there is nothing to divide by, so the price stays as it was; the amount is
        // also zero then, because the total is zero.
        if (quantity <= 0) {
            return unitPrice;
        }
        // Six decimals let quantity × price rebuild the total; for example, (10.00 − 3.33) / 3 =
        // 2.223333.
        return totalBefore.subtract(amount).divide(BigDecimal.valueOf(quantity), 6, RoundingMode.HALF_UP);
    }

    /**
     * Prices the line again after its product, modifiers, combo options or quantity changed: the
     * undiscounted price is worked out anew and each discount is applied again, in order, at its
     * percentage. Coupon discounts keep the coupon's full amount as their amount.
     */
    public void recalculateFinalPrice() {
        // Rebuilds everything from the undiscounted price and ignores the current finalPrice, so
        // every stored amount is replaced.
        BigDecimal unitPrice = getOriginalComboPrice();
        finalPriceBeforeDiscounts = unitPrice;
        for (OrderItemDiscount discount : discounts) {
            BigDecimal totalBefore = unitPrice.multiply(BigDecimal.valueOf(quantity));
            // Each discount's stored percentage is applied to what the previous discount left,
            // just as in addDiscount.
            BigDecimal amount = discountAmount(totalBefore, discount.getPercentage());
            discount.setAmountRedeemed(amount);
            if (discount.getType() != DiscountType.COUPON_DISCOUNTED) {
                discount.setAmount(amount);
            }
            unitPrice = unitPriceAfter(totalBefore, amount, unitPrice);
        }
        // Uses setFinalPrice rather than the field, so the tax allocation is dropped.
        setFinalPrice(unitPrice);
        recalculateSubItemsPriceAndModifiersPriceAndDiscounts();
    }

    /**
     * Brings the parts of the line in line with its final price: each modifier and combo option
     * gets the same share of its own price as the line keeps of its undiscounted price, and the
     * discounts are numbered 1, 2, ... in the order they apply.
     */
    public void recalculateSubItemsPriceAndModifiersPriceAndDiscounts() {
        BigDecimal originalPrice = getOriginalComboPrice();
        BigDecimal ratio = BigDecimal.ONE;
        // When the undiscounted price is zero or negative, or there is no final price, the ratio
        // stays 1; the parts keep their full prices and nothing is divided by zero.
        if (originalPrice.compareTo(BigDecimal.ZERO) > 0 && finalPrice != null) {
            // For example, a final price of 4.50 against 6.00 gives 0.75, so a 2.00 modifier gets
            // 1.500000.
            ratio = finalPrice.divide(originalPrice, 10, RoundingMode.HALF_UP);
        }
        for (ShoppingCartItemModifier modifier : modifiers) {
            // Starts from getPrice every time, so repeated calls do not compound.
            modifier.setFinalPrice(modifier.getPrice().multiply(ratio).setScale(6, RoundingMode.HALF_UP));
        }
        for (SubShoppingCartItem subShoppingCartItem : subShoppingCartItems) {
            // Based on the selected product's getPriceChange; a sub-item without a product gets
            // zero.
            BigDecimal priceChange = subShoppingCartItem.getProduct() == null ? BigDecimal.ZERO : subShoppingCartItem.getProduct().getPriceChange();
            subShoppingCartItem.setFinalPriceChange(priceChange.multiply(ratio).setScale(6, RoundingMode.HALF_UP));
            for (ShoppingCartItemModifier modifier : subShoppingCartItem.getModifiers()) {
                modifier.setFinalPrice(modifier.getPrice().multiply(ratio).setScale(6, RoundingMode.HALF_UP));
            }
        }
        // Renumbering keeps the sequences at 1 to n after discounts are added or removed.
        for (int i = 0; i < discounts.size(); i++) {
            discounts.get(i).setSequence(i + 1);
        }
    }

    /**
     * Takes the discount's percentage off the current final prices of the modifiers and combo
     * options, e.g. a 100% token discount leaves them all at zero.
     */
    public void applyDiscountToSubItems(OrderItemDiscount discount) {
        // Works from the current final prices, so calls compound: two 50% calls leave a quarter.
        // The line's own finalPrice and discount list are untouched, and a later call to
        // recalculateSubItemsPriceAndModifiersPriceAndDiscounts rebuilds the parts from getPrice,
        // which undoes this.
        BigDecimal percentage = discount.getPercentage() == null ? BigDecimal.ZERO : discount.getPercentage();
        // For example, 25% keeps 0.75; a percentage above 100 would give a negative factor, which
        // is held at zero below.
        BigDecimal kept = Constants.BIG_DECIMAL_HUNDRED.subtract(percentage)
                .divide(Constants.BIG_DECIMAL_HUNDRED, 10, RoundingMode.HALF_UP);
        if (kept.compareTo(BigDecimal.ZERO) < 0) {
            kept = BigDecimal.ZERO;
        }
        for (ShoppingCartItemModifier modifier : modifiers) {
            modifier.setFinalPrice(modifier.getFinalPrice().multiply(kept).setScale(6, RoundingMode.HALF_UP));
        }
        for (SubShoppingCartItem subShoppingCartItem : subShoppingCartItems) {
            subShoppingCartItem.setFinalPriceChange(subShoppingCartItem.getFinalPriceChange().multiply(kept).setScale(6, RoundingMode.HALF_UP));
            for (ShoppingCartItemModifier modifier : subShoppingCartItem.getModifiers()) {
                modifier.setFinalPrice(modifier.getFinalPrice().multiply(kept).setScale(6, RoundingMode.HALF_UP));
            }
        }
    }

    /**
     * The discount the given coupon put on this line, or null.
     */
    public OrderItemDiscount getCouponDiscount(long couponId) {
        for (OrderItemDiscount discount : discounts) {
            // The first matching coupon wins; a discount of another type with the same promotion
            // id is skipped.
            if (discount.getType() == DiscountType.COUPON_DISCOUNTED && discount.getAppliedPromotionId() == couponId) {
                return discount;
            }
        }
        return null;
    }

    public String getDiscountsAsString(Context context, String cashDiscountName) {
        return OrderItemDiscount.describe(context, discounts, cashDiscountName);
    }

    /**
     * The modifiers separated by commas, e.g. "No onions, Bacon (+$1.50)".
     */
    public String getModifiersAsString() {
        return joinModifiers(modifiers);
    }

    /**
     * The modifiers, then each sub-item on a line of its own with its modifiers in brackets, as the
     * modify-item dialogs show a line's details.
     */
    public String getDetailsAsString() {
        StringBuilder details = new StringBuilder(getModifiersAsString());
        for (SubShoppingCartItem subItem : subShoppingCartItems) {
            // A newline goes only between parts, so there is no leading break when the line has no
            // modifiers.
            if (details.length() > 0) {
                details.append('\n');
            }
            // getProduct is dereferenced here without a check, so every sub-item needs a product.
            details.append(subItem.getProduct().getDisplayName());
            String subModifiers = subItem.getModifiersAsString();
            if (subModifiers != null && !subModifiers.isEmpty()) {
                details.append(" (").append(subModifiers).append(')');
            }
        }
        return details.toString();
    }

    /**
     * A new list holding the wrapped Modifier objects themselves, in the line's order.
     */
    public ArrayList<Modifier> getModifiersList() {
        ArrayList<Modifier> list = new ArrayList<>();
        for (ShoppingCartItemModifier modifier : modifiers) {
            list.add(modifier.getModifier());
        }
        return list;
    }

    static String joinModifiers(List<ShoppingCartItemModifier> modifiers) {
        // An empty list gives an empty string.
        StringBuilder text = new StringBuilder();
        for (ShoppingCartItemModifier modifier : modifiers) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(modifier.toString());
        }
        return text.toString();
    }

    static boolean isTaxInclusiveMenu() {
        // Static and read from the singleton; with no menu, every line is treated as
        // tax-exclusive.
        Menu menu = ShoppingCart.getInstance().getMenu();
        return menu != null && menu.getMenuTaxType() == TaxType.INCLUSIVE;
    }

    /**
     * Whether two lists hold the same elements the same number of times, in any order.
     */
    static <T> boolean sameElements(List<T> first, List<T> second) {
        // Multiplicities are counted, so [a, a, b] and [a, b, b] differ even though they hold the
        // same set. The check relies on the elements' equals and hashCode.
        if (first.size() != second.size()) {
            return false;
        }
        Map<T, Integer> counts = new HashMap<>();
        for (T element : first) {
            Integer count = counts.get(element);
            counts.put(element, count == null ? 1 : count + 1);
        }
        for (T element : second) {
            Integer count = counts.get(element);
            if (count == null) {
                return false;
            }
            // A count is removed when it reaches zero, so isEmpty at the end confirms that every
            // element of the first list was matched.
            if (count == 1) {
                counts.remove(element);
            } else {
                counts.put(element, count - 1);
            }
        }
        return counts.isEmpty();
    }

    /**
     * A new line (id 0, no tax allocation) with the same product, quantity, prices, status and
     * timestamps, and its own copies of the discounts, modifiers and combo options.
     */
    @Override
    public ShoppingCartItem clone() {
        ShoppingCartItem copy = new ShoppingCartItem();
        // The product and the Long timestamps are shared, while the lists are new; the allocation
        // fields start as null.
        copy.product = product;
        copy.quantity = quantity;
        copy.finalPrice = finalPrice;
        copy.finalPriceBeforeDiscounts = finalPriceBeforeDiscounts;
        copy.status = status;
        copy.originalStatus = originalStatus;
        for (OrderItemDiscount discount : discounts) {
            // Discounts, modifiers and sub-items go through their copy methods into the copy's own
            // lists, so adding to or removing from them leaves this line's lists unchanged.
            copy.discounts.add(discount.copy());
        }
        for (ShoppingCartItemModifier modifier : modifiers) {
            copy.modifiers.add(modifier.copy());
        }
        for (SubShoppingCartItem subShoppingCartItem : subShoppingCartItems) {
            copy.subShoppingCartItems.add(subShoppingCartItem.copy());
        }
        copy.addingTimestamps.addAll(addingTimestamps);
        copy.groupCreationTimestamp = groupCreationTimestamp;
        return copy;
    }

    private long getProductId() {
        // 0 for a line without a product, so all such lines match on this field.
        return product == null ? 0 : product.getId();
    }

    /**
     * Lines are equal when one could stand for the other: same product, status and bundle, the
     * same modifiers and combo options in any order, and discounts of the same kind in the same
     * order. Quantities, prices, timestamps and ids do not count, so adding an equal line only
     * raises the quantity of the one in the cart.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ShoppingCartItem)) return false;
        ShoppingCartItem other = (ShoppingCartItem) obj;
        // The cheaper checks run first; the walk over the discounts runs only when all of them
        // pass.
        if (getProductId() != other.getProductId()
                || status != other.status
                || !Objects.equals(groupCreationTimestamp, other.groupCreationTimestamp)
                || !sameElements(modifiers, other.modifiers)
                || !sameElements(subShoppingCartItems, other.subShoppingCartItems)
                || discounts.size() != other.discounts.size()
                || isCustomPricedDifferently(other)) {
            return false;
        }
        for (int i = 0; i < discounts.size(); i++) {
            // sameDiscountAs decides what counts as the same kind. Order matters here, unlike for
            // modifiers and combo options.
            if (!discounts.get(i).sameDiscountAs(other.discounts.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A custom product carries the price typed for it, so two entries of it at different prices
     * stay two lines.
     */
    private boolean isCustomPricedDifferently(ShoppingCartItem other) {
        // Only this line's product class is checked; lines of any other class are never split by
        // price.
        if (product == null || other.product == null || product.getProductClass() != ProductClass.CUSTOM) {
            return false;
        }
        BigDecimal price = product.getPrice();
        BigDecimal otherPrice = other.product.getPrice();
        // Two null prices are equal, while one null and one set price differ. compareTo ignores
        // scale, so 5.0 equals 5.00.
        return price == null || otherPrice == null ? price != otherPrice : price.compareTo(otherPrice) != 0;
    }

    @Override
    public int hashCode() {
        // Adding up the parts' hashes makes the result independent of their order, which matches
        // sameElements in equals. Discounts and custom prices are left out, so more lines share a
        // hash but equal lines still do.
        int hash = Objects.hash(getProductId(), status, groupCreationTimestamp);
        for (ShoppingCartItemModifier modifier : modifiers) {
            hash += modifier.hashCode();
        }
        for (SubShoppingCartItem subShoppingCartItem : subShoppingCartItems) {
            hash += subShoppingCartItem.hashCode();
        }
        return hash;
    }

    /**
     * Cart order: by status (in ProductStatus order), then by when the line's first unit was
     * added, then by product id. A status change can therefore move a line.
     */
    @Override
    public int compareTo(ShoppingCartItem other) {
        // A null status sorts before every other status.
        int byStatus = Integer.compare(status == null ? -1 : status.ordinal(), other.status == null ? -1 : other.status.ordinal());
        if (byStatus != 0) {
            return byStatus;
        }
        // A line without a timestamp gets Long.MAX_VALUE and sorts after timed lines.
        int byTime = Long.compare(getFirstAddingTimestamp(), other.getFirstAddingTimestamp());
        if (byTime != 0) {
            return byTime;
        }
        // The last tie-break is the product id; lines that match on all three compare as 0.
        return Long.compare(getProductId(), other.getProductId());
    }

    private long getFirstAddingTimestamp() {
        // A null first entry is treated the same as an empty list.
        return addingTimestamps.isEmpty() || addingTimestamps.get(0) == null ? Long.MAX_VALUE : addingTimestamps.get(0);
    }
}
