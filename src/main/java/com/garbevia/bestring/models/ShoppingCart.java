/*
 * Holds the one in-memory cart behind the point-of-sale order flow: its lines, tip, service fee,
 * coupon, custom fees, open tab, round-up donation and promotion state, all in a single static
 * instance that every caller shares. Totals are never stored. Each getter derives them again from
 * the lines, and getItemsTotal and getTaxesTotal first rerun recalculateTaxAllocation so per-line
 * tax shares match the current contents. initialize must supply a menu before orders are
 * generated, because order generation and several tax paths read it directly. generateOrder or
 * generateCashDiscountedOrder then copies the state into an Order, and clear resets the per-order
 * fields for the next sale.
 */
package com.garbevia.bestring.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garbevia.bestring.daos.SponsorLoadedFundsPromotionDao;
import com.garbevia.bestring.enums.CustomFeeType;
import com.garbevia.bestring.enums.DiningPreference;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.PromotionAmountType;
import com.garbevia.bestring.enums.TaxType;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.exceptions.DataIntegrityException;
import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;
import com.garbevia.bestring.utils.Constants;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.MathUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShoppingCart {
    /**
     * Created eagerly, and the constructor is private, so every caller reads and writes this same
     * cart until clear or addTab resets it.
     */
    private static final ShoppingCart instance = new ShoppingCart();
    private Menu menu;
    private List<CustomFee> enabledCustomFees;
    private String orderNote;
    private List<ShoppingCartItem> shoppingCartItems;
    private DiningPreference diningPreference;
    private BigDecimal gratuity;
    private boolean fixedTipEnabled;
    /**
     * A percent value: 18 means 18 percent, because getTip divides by one hundred.
     */
    private double fixedTipPercentage;
    private boolean fixedTipDisabledByManager;
    private Coupon coupon;
    /**
     * Whole-number percent of the items total; getServiceFee divides it by one hundred.
     */
    private int serviceFeeRate;
    private TenderType tenderType;
    private boolean currentlyTab;
    private Tab tab;
    private List<DisplayMultiProductDiscountPromotion> appliedMultiProductDiscountPromotions;
    /**
     * Maps a gift-with-purchase promotion id to the product id of the free line added for it.
     * removeGiftWithPurchaseItem uses it to find that line, and qualifiesForGiftWithPurchase uses
     * it to keep the gift from counting toward its own threshold.
     */
    private Map<Long, Long> appliedGiftWithPurchasePromotionToProductId;
    /**
     * Promotion ids the clerk turned down; only clear empties this set.
     */
    private Set<Long> declinedGiftWithPurchasePromotionIds;
    
    /**
     * The -1 and null values mean no clerk response has been recorded. Order generation copies
     * these three fields only when the response is non-null.
     */
    private long lastGwpPromotionId = -1;
    private long lastGwpGiftProductCatalogId = -1;
    private Integer lastGwpClerkResponse = null;
    private String exoOrderId;
    private boolean roundUpDonationEnabled;
    /**
     * Filled by calculateRoundUpDonation and added to totals only while roundUpDonationEnabled is
     * true; the total getters never recompute it.
     */
    private BigDecimal roundUpDonationTotal = BigDecimal.ZERO;
    /**
     * Zero means timing has not started; startTransactionTiming only writes it while it is still
     * zero.
     */
    private long transactionStartTime = 0L;

    /**
     * menu and enabledCustomFees stay null until initialize runs, and diningPreference stays null
     * until clear runs.
     */
    private ShoppingCart() {
        this.shoppingCartItems = new ArrayList<>();
        this.gratuity = BigDecimal.ZERO;
        this.appliedMultiProductDiscountPromotions = new ArrayList<>();
        this.appliedGiftWithPurchasePromotionToProductId = new HashMap<>();
        this.declinedGiftWithPurchasePromotionIds = new HashSet<>();
        this.transactionStartTime = 0L;
        lastGwpPromotionId = -1;
        lastGwpGiftProductCatalogId = -1;
        lastGwpClerkResponse = null;
    }

    public static ShoppingCart getInstance() {
        return instance;
    }

    public Menu getMenu() {
        // Reads the field through the static instance, which is the same object as this, so it
        // returns the menu passed to initialize.
        return ShoppingCart.instance.menu;
    }

    public List<CustomFee> getEnabledCustomFees() {
        return enabledCustomFees;
    }

    /**
     * Only sets the menu and fee list. The cart's lines are left untouched, and the fee list is
     * kept by reference.
     */
    public void initialize(Menu menu, List<CustomFee> enabledCustomFees) {
        ShoppingCart.instance.menu = menu;
        ShoppingCart.instance.enabledCustomFees = enabledCustomFees;
    }

    public String getOrderNote() {
        return orderNote;
    }

    /**
     * Writes the field that getOrderNote returns and that order generation copies into the order.
     */
    public void setOrderName(String orderNote) {
        this.orderNote = orderNote;
    }

    public void setTenderType(TenderType tenderType) {
        this.tenderType = tenderType;
    }

    public TenderType getTenderType() {
        return tenderType;
    }

    /**
     * With a fixed tip active and not overridden by a manager, the tip is the larger of the
     * percentage tip and the manual gratuity. Example: a total without tip of 40.00 at 18 gives
     * 7.20, so a gratuity of 5.00 yields 7.20 and a gratuity of 10.00 yields 10.00. The base
     * includes the service fee, plus the round-up donation when that is enabled.
     */
    public BigDecimal getTip() {
        if (fixedTipEnabled && !fixedTipDisabledByManager) {
            BigDecimal fixedTipValue = getTotalWithoutTip()
                    .multiply(BigDecimal.valueOf(fixedTipPercentage))
                    .divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
            if (fixedTipValue.compareTo(gratuity) > 0) {
                return fixedTipValue;
            }
        }
        return gratuity;
    }

    public BigDecimal getGratuity() {
        return gratuity;
    }

    public void setGratuity(BigDecimal gratuity) {
        this.gratuity = gratuity;
    }

    public boolean isFixedTipEnabled() {
        return fixedTipEnabled;
    }

    public void setFixedTipEnabled(boolean fixedTipEnabled) {
        this.fixedTipEnabled = fixedTipEnabled;
    }

    public boolean isRoundUpDonationEnabled() {
        return roundUpDonationEnabled;
    }

    public void setRoundUpDonationEnabled(boolean roundUpDonationEnabled) {
        this.roundUpDonationEnabled = roundUpDonationEnabled;
        if (!roundUpDonationEnabled) {
            roundUpDonationTotal = BigDecimal.ZERO;
        }
    }

    public double getFixedTipPercentage() {
        return fixedTipPercentage;
    }

    public void setFixedTipPercentage(double fixedTipPercentage) {
        this.fixedTipPercentage = fixedTipPercentage;
    }

    public boolean isFixedTipDisabledByManager() {
        return fixedTipDisabledByManager;
    }

    public void setFixedTipDisabledByManager(boolean fixedTipDisabledByManager) {
        this.fixedTipDisabledByManager = fixedTipDisabledByManager;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public int getServiceFeeRate() {
        return serviceFeeRate;
    }

    public void setServiceFeeRate(int serviceFeeRate) {
        this.serviceFeeRate = serviceFeeRate;
    }

    /**
     * Rounds half-up to cents after scaling: an items total of 12.34 at rate 15 is 185.10 / 100 =
     * 1.851, which becomes 1.85.
     */
    public BigDecimal getServiceFee() {
        return getItemsTotal()
                .multiply(BigDecimal.valueOf(serviceFeeRate))
                .divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
    }

    /**
     * The same formula applied to the cash-discounted items total. The legacy ROUND_HALF_UP
     * constant selects the same rounding mode as RoundingMode.HALF_UP.
     */
    public BigDecimal getCashDiscountedServiceFee() {
        return getCashDiscountedItemsTotal()
                .multiply(BigDecimal.valueOf(serviceFeeRate))
                .divide(Constants.BIG_DECIMAL_HUNDRED, 2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Zero when no menu is set. Otherwise the service fee is multiplied by the menu's tax rate
     * before the single division, so 2.50 at 8 gives 20.00 / 100 = 0.20.
     */
    public BigDecimal getServiceFeeTax() {
        return (this.menu != null ? getServiceFee().multiply(BigDecimal.valueOf(this.menu.getServiceFeeTaxRate())) : BigDecimal.ZERO)
                .divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
    }

    /**
     * Unlike getServiceFeeTax, this reads the menu with no null check, so it needs initialize to
     * have run.
     */
    public BigDecimal getCashDiscountedServiceFeeTax() {
        return getCashDiscountedServiceFee()
                .multiply(BigDecimal.valueOf(this.menu.getServiceFeeTaxRate()))
                .divide(Constants.BIG_DECIMAL_HUNDRED, 2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Sums quantities, not lines: one line of 3 and one line of 2 count as 5.
     */
    public int getItemsCounter() {
        int itemsNumber = 0;
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            itemsNumber += shoppingCartItem.getQuantity();
        }
        return itemsNumber;
    }

    /**
     * Returns the live list itself, so changes a caller makes to it change the cart directly.
     */
    public List<ShoppingCartItem> getShoppingCartItems() {
        return shoppingCartItems;
    }

    public void addProductItem(DisplayProduct product) {
        addProductItem(product, 1);
    }

    /**
     * A timer starts only on the first item of a fresh sale. A tab's timer is started in addTab
     * instead, and a non-empty cart already has one running.
     */
    public void addProductItem(DisplayProduct product, int quantity) {
        if (shoppingCartItems.isEmpty() && !currentlyTab)
            startTransactionTiming();

        ShoppingCartItem shoppingCartItem = new ShoppingCartItem();
        shoppingCartItem.setProduct(product.getProduct());
        shoppingCartItem.setQuantity(quantity);

        // Matching relies on ShoppingCartItem equality through contains and indexOf. A match gets
        // the new quantity added to it but only one new timestamp, even when the quantity is above
        // one.
        if (shoppingCartItems.contains(shoppingCartItem)) {
            int index = shoppingCartItems.indexOf(shoppingCartItem);
            shoppingCartItems.get(index).setQuantity(shoppingCartItems.get(index).getQuantity() + quantity);
            shoppingCartItems.get(index).getAddingTimestamps().add(Calendar.getInstance().getTimeInMillis());
        } else {
            shoppingCartItem.getAddingTimestamps().add(Calendar.getInstance().getTimeInMillis());
            shoppingCartItems.add(shoppingCartItem);
            // The list is kept in the items' natural order after each new line; the fresh item
            // keeps its one timestamp.
            Collections.sort(shoppingCartItems);
        }

        // The cart contents changed, so each applied bundle promotion must drop its cached group
        // figures.
        invalidateMultiProductDiscountCache();
    }

    /**
     * Adds one member of a bundle as its own line with a BUNDLE_DISCOUNTED discount already
     * computed. Unlike addProductItem, it never merges into an existing line and does not start
     * transaction timing.
     */
    public void addMultiProductItem(DisplayProduct item, List<DisplayProduct> displayProductGroup, DisplayMultiProductDiscountPromotion displayMultiProductDiscountPromotion, int quantity) {
        ShoppingCartItem shoppingCartItem = new ShoppingCartItem();
        shoppingCartItem.setProduct(item.getProduct());
        shoppingCartItem.setQuantity(quantity);
        shoppingCartItem.getAddingTimestamps().add(Calendar.getInstance().getTimeInMillis());
        // Every member of one bundle should share the promotion's group timestamp. When the
        // promotion has none yet, the current time is used for this line.
        long groupTimestamp = displayMultiProductDiscountPromotion.getGroupCreationTimestamp() != null
                ? displayMultiProductDiscountPromotion.getGroupCreationTimestamp()
                : Calendar.getInstance().getTimeInMillis();
        shoppingCartItem.setGroupCreationTimestamp(groupTimestamp);

        BigDecimal itemBasePrice = item.getProduct().getPrice();
        BigDecimal itemTotal = itemBasePrice.multiply(BigDecimal.valueOf(quantity));

        OrderItemDiscount discount = new OrderItemDiscount();
        discount.setType(DiscountType.BUNDLE_DISCOUNTED);

        BigDecimal discountAmount;
        // A percentage promotion scales this line's own price. On tax-inclusive menus the discount
        // is taken from the tax-included display price and then divided by one plus the tax rate,
        // so it is expressed before tax. Example: display price 11.00, quantity 2, 10 percent off,
        // 10 percent tax: 22.00 × 10 / 100 = 2.20, and 2.20 / 1.10 = 2.00.
        if (displayMultiProductDiscountPromotion.getMultiProductDiscountPromotion().getAmountType()
                == PromotionAmountType.PERCENTAGE) {
            BigDecimal discountPercentage = BigDecimal.valueOf(
                    displayMultiProductDiscountPromotion.getMultiProductDiscountPromotion().getPercentage());

            Menu currentMenu = this.menu;
            if (currentMenu != null && currentMenu.getMenuTaxType() == TaxType.INCLUSIVE) {
                BigDecimal basePriceForDiscount = item.getProduct()
                        .getDisplayPrice()
                        .multiply(BigDecimal.valueOf(quantity));

                discountAmount = basePriceForDiscount.multiply(discountPercentage)
                        .divide(Constants.BIG_DECIMAL_HUNDRED, 6, RoundingMode.HALF_UP);

                BigDecimal taxDivisor = BigDecimal.ONE.add(
                        BigDecimal.valueOf(item.getProduct().getTaxRate())
                                .divide(Constants.BIG_DECIMAL_HUNDRED, 6, RoundingMode.HALF_UP));
                if (taxDivisor.compareTo(BigDecimal.ZERO) > 0) {
                    discountAmount = discountAmount.divide(taxDivisor, 6, RoundingMode.HALF_UP);
                }
            } else {
                discountAmount = itemTotal.multiply(discountPercentage)
                        .divide(Constants.BIG_DECIMAL_HUNDRED, 6, RoundingMode.HALF_UP);
            }

            // The discount is clamped to the range from zero to the line total, so the final price
            // computed below cannot go negative from an oversized percentage.
            if (discountAmount.compareTo(itemTotal) > 0) {
                discountAmount = itemTotal;
            } else if (discountAmount.compareTo(BigDecimal.ZERO) < 0) {
                discountAmount = BigDecimal.ZERO;
            }
        } else {
            BigDecimal totalOriginalPrice = BigDecimal.ZERO;
            for (DisplayProduct groupItem : displayProductGroup) {
                if (groupItem != null && groupItem.getProduct() != null && groupItem.getProduct().getPrice() != null) {
                    totalOriginalPrice = totalOriginalPrice.add(groupItem.getProduct().getPrice());
                }
            }
            if (totalOriginalPrice.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal promotionDiscount = displayMultiProductDiscountPromotion.getMultiProductDiscountPromotion().getAmount();
                BigDecimal proportion = itemTotal.divide(totalOriginalPrice, 6, RoundingMode.HALF_UP);
                discountAmount = promotionDiscount.multiply(proportion);
            } else {
                discountAmount = BigDecimal.ZERO;
            }
        }

        // The effective percentage is recorded from the amount actually applied: 1.80 off 6.00
        // gives 0.300000 × 100 = 30.000000. A zero line total records zero to avoid dividing by
        // zero.
        BigDecimal discountPercentage = itemTotal.compareTo(BigDecimal.ZERO) > 0
                ? discountAmount.divide(itemTotal, 6, RoundingMode.HALF_UP)
                .multiply(Constants.BIG_DECIMAL_HUNDRED)
                : BigDecimal.ZERO;
        discount.setPercentage(discountPercentage);

        discount.setAmount(discountAmount);
        discount.setAmountRedeemed(discountAmount);
        discount.setSequence(1);
        discount.setAppliedPromotionId(displayMultiProductDiscountPromotion.getMultiProductDiscountPromotion().getId());

        shoppingCartItem.setStatus(discountAmount.compareTo(BigDecimal.ZERO) > 0
                ? ProductStatus.DISCOUNTED : ProductStatus.REGULAR_PRICE);

        shoppingCartItem.getDiscounts().add(discount);

        // The final price is per unit: (line total − discount) / quantity, to six places. A
        // quantity of zero makes this division throw ArithmeticException.
        BigDecimal discountedTotal = itemTotal.subtract(discountAmount);
        BigDecimal finalPricePerItem = discountedTotal.divide(BigDecimal.valueOf(quantity), 6, RoundingMode.HALF_UP);

        shoppingCartItem.setFinalPrice(finalPricePerItem);

        if (shoppingCartItem.getFinalPrice().compareTo(BigDecimal.ZERO) < 0) {
            shoppingCartItem.setFinalPrice(BigDecimal.ZERO);
        }

        // Keeps the undiscounted unit price, not the line total, as the price before discounts.
        shoppingCartItem.setFinalPriceBeforeDiscounts(item.getProduct().getPrice());

        shoppingCartItems.add(shoppingCartItem);
        Collections.sort(shoppingCartItems);
    }

    /**
     * Removes one unit of the product. It prefers a regular-price line that is not part of a
     * bundle, and only when none exists does it take from the first discounted or bundled line of
     * that product. A null product or no matching line leaves the cart unchanged apart from the
     * cache reset.
     */
    public void removeItem(DisplayProduct product) {
        boolean itemRemoved = false;
        int removedQuantity = 1;
        List<ShoppingCartItem> fallbackItems = new ArrayList<>();

        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            if (shoppingCartItem.getProduct() != null && product != null &&
                    product.getProduct() != null &&
                    shoppingCartItem.getProduct().getId() == product.getProduct().getId()) {
                // A line qualifies only when it is at regular price and has no group timestamp,
                // which keeps bundle members out of the first pass.
                if (shoppingCartItem.getStatus() == ProductStatus.REGULAR_PRICE &&
                    shoppingCartItem.getGroupCreationTimestamp() == null) {
                    if (shoppingCartItem.getQuantity() > 1) {
                        shoppingCartItem.setQuantity(shoppingCartItem.getQuantity() - removedQuantity);
                        if (shoppingCartItem.getAddingTimestamps() != null &&
                            shoppingCartItem.getAddingTimestamps().size() > 0) {
                            // Drops the newest timestamp so the timestamps keep pace with the
                            // lower quantity.
                            shoppingCartItem.getAddingTimestamps().remove(shoppingCartItem.getAddingTimestamps().size() - 1);
                        }
                    } else {
                        // The list is modified while the for-each loop is running, so the break
                        // right after is what keeps the loop from touching the iterator again.
                        shoppingCartItems.remove(shoppingCartItem);
                    }
                    itemRemoved = true;
                    break;
                }
                // Other lines of this product (discounted or bundled) are gathered in list order;
                // only the first one is used below.
                fallbackItems.add(shoppingCartItem);
            }
        }

        if (!itemRemoved && fallbackItems.size() > 0) {
            ShoppingCartItem shoppingCartItem = fallbackItems.get(0);
            if (shoppingCartItem.getQuantity() > 1) {
                shoppingCartItem.setQuantity(shoppingCartItem.getQuantity() - removedQuantity);
                if (shoppingCartItem.getAddingTimestamps() != null &&
                    shoppingCartItem.getAddingTimestamps().size() > 0) {
                    shoppingCartItem.getAddingTimestamps().remove(shoppingCartItem.getAddingTimestamps().size() - 1);
                }
                // After one unit leaves a discounted line, its first discount amount is rebuilt.
                // The new amount is the undiscounted total of the remaining quantity, taken from a
                // fresh item with the same product and quantity, minus the line's current total.
                if (shoppingCartItem.getStatus() == ProductStatus.DISCOUNTED) {
                    OrderItemDiscount itemDiscount = shoppingCartItem.getDiscounts().get(0);
                    ShoppingCartItem subItem = new ShoppingCartItem();
                    subItem.setProduct(shoppingCartItem.getProduct());
                    subItem.setQuantity(shoppingCartItem.getQuantity());
                    BigDecimal totalPrice = subItem.getTotalPrice();
                    BigDecimal totalDiscount = totalPrice.subtract(shoppingCartItem.getTotalPrice());
                    itemDiscount.setAmount(totalDiscount);
                    itemDiscount.setAmountRedeemed(totalDiscount);
                }
            } else {
                shoppingCartItems.remove(shoppingCartItem);
            }
        }

        // The removal may change bundle group totals, so cached promotion figures are dropped
        // whether or not anything was removed.
        invalidateMultiProductDiscountCache();
    }

    /**
     * Resets per-order state. The menu, the custom fee list, fixedTipEnabled and
     * fixedTipPercentage survive, so those settings carry over to the next order.
     */
    public void clear() {
        orderNote = null;
        shoppingCartItems.clear();
        gratuity = BigDecimal.ZERO;
        coupon = null;
        serviceFeeRate = 0;
        currentlyTab = false;
        tab = null;
        fixedTipDisabledByManager = false;
        tenderType = null;
        exoOrderId = null;
        transactionStartTime = 0L;
        roundUpDonationEnabled = false;
        roundUpDonationTotal = BigDecimal.ZERO;

        // Each promotion's cache is cleared before the list is emptied, so a promotion object
        // reused later does not carry figures computed for this cart.
        if (appliedMultiProductDiscountPromotions != null) {
            for (DisplayMultiProductDiscountPromotion promo : appliedMultiProductDiscountPromotions) {
                promo.invalidateCache();
            }
            appliedMultiProductDiscountPromotions.clear();
        }
        
        if (appliedGiftWithPurchasePromotionToProductId != null) {
            appliedGiftWithPurchasePromotionToProductId.clear();
        }
        
        if (declinedGiftWithPurchasePromotionIds != null) {
            declinedGiftWithPurchasePromotionIds.clear();
        }

        lastGwpPromotionId = -1;
        lastGwpGiftProductCatalogId = -1;
        lastGwpClerkResponse = null;

        // Resets every menu product's counter to zero so the menu's displayed counts match the
        // empty cart.
        if (menu != null && menu.getProductMap() != null) {
            for (DisplayProduct displayProduct : menu.getProductMap().values()) {
                displayProduct.setCounter(0);
            }
        }

        // When the menu offers a dining choice, the next order starts as dine-in; otherwise no
        // preference is set.
        if (menu != null && menu.isDiningPreferenceSelectionEnabled())
            diningPreference = DiningPreference.DINE_IN;
        else
            diningPreference = null;
    }

    /**
     * Custom fees are added only to a positive total. An empty cart therefore stays at 0.00
     * instead of showing a fixed fee on its own.
     */
    public BigDecimal getGrandTotalWithTipAndCustomFees() {
        BigDecimal orderTotalWithTipAndServiceFee = getGrandTotalWithTip();
        return orderTotalWithTipAndServiceFee.compareTo(BigDecimal.ZERO) > 0
                ? orderTotalWithTipAndServiceFee.add(getCustomFeesAmount(new ArrayList<>()))
                : orderTotalWithTipAndServiceFee;
    }

    /**
     * Sums each applied promotion's configured amount, whatever its amount type, rather than the
     * discount actually allocated to the lines.
     */
    public BigDecimal getMultiProductDiscountTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (DisplayMultiProductDiscountPromotion promo : appliedMultiProductDiscountPromotions) {
            total = total.add(promo.getMultiProductDiscountPromotion().getAmount());
        }
        return total;
    }

    /**
     * Sums display-price totals and rounds once at the end, to cents.
     */
    public BigDecimal getOriginalItemsTotal() {
        BigDecimal originalTotal = BigDecimal.ZERO;
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            originalTotal = originalTotal.add(shoppingCartItem.getDisplayPriceTotal());
        }
        return originalTotal.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The line's display total minus its share of every applied bundle promotion. The combined
     * share is capped at the display total, so the result never drops below zero.
     */
    private BigDecimal getItemDiscountedDisplayPrice(ShoppingCartItem item) {
        BigDecimal itemOriginalPrice = item.getDisplayPriceTotal();
        BigDecimal totalDiscountForItem = BigDecimal.ZERO;

        for (DisplayMultiProductDiscountPromotion promo : appliedMultiProductDiscountPromotions) {
            BigDecimal discountFromThisPromo = calculateItemDiscountFromPromotionUsingCache(item, promo);
            totalDiscountForItem = totalDiscountForItem.add(discountFromThisPromo);
        }

        BigDecimal finalDiscount = totalDiscountForItem.compareTo(itemOriginalPrice) > 0
                ? itemOriginalPrice : totalDiscountForItem;

        return itemOriginalPrice.subtract(finalDiscount);
    }

    /**
     * Every group entry with this line's product id adds its unit display price, so a product
     * listed twice in a group counts twice and the line quantity plays no part. The share is the
     * cached discount times that price over the cached group total. Example: group 10.00, discount
     * 3.00, item 6.00 gives 0.6000 × 3.00 = 1.80.
     */
    private BigDecimal calculateItemDiscountFromPromotionUsingCache(ShoppingCartItem item, DisplayMultiProductDiscountPromotion promo) {
        BigDecimal itemPriceInPromo = BigDecimal.ZERO;
        for (DisplayProduct displayProduct : promo.getDisplayProductGroup()) {
            if (displayProduct != null && displayProduct.getProduct() != null &&
                displayProduct.getProduct().getId() == item.getProduct().getId()) {
                itemPriceInPromo = itemPriceInPromo.add(displayProduct.getProduct().getDisplayPrice());
            }
        }

        if (itemPriceInPromo.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        BigDecimal totalOriginalPrice = promo.getCachedGroupTotalPrice();
        BigDecimal promoDiscountAmount = promo.getCachedDiscountAmount();

        // A zero group total would divide by zero, so such a promotion contributes nothing.
        if (totalOriginalPrice.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        BigDecimal itemDiscount = promoDiscountAmount
                .multiply(itemPriceInPromo.divide(totalOriginalPrice, 4, RoundingMode.HALF_UP))
                .setScale(2, RoundingMode.HALF_UP);

        return itemDiscount;
    }

    /**
     * Returns the first line with this product id, or null if there is none. Each line must have a
     * product, or the lookup throws.
     */
    public ShoppingCartItem findShoppingCartItemByProductId(long productId) {
        for (ShoppingCartItem item : shoppingCartItems) {
            if (item.getProduct().getId() == productId)
                return item;
        }
        return null;
    }

    /**
     * Same first-match search as findShoppingCartItemByProductId: null when nothing matches, and
     * each line needs a product.
     */
    private ShoppingCartItem findShoppingCartItem(long productId) {
        ShoppingCartItem result = null;
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            if (shoppingCartItem.getProduct().getId() == productId) {
                result = shoppingCartItem;
                break;
            }
        }
        return result;
    }

    /**
     * A fee applies when its paymentType string contains the code for the current tender. Because
     * the test is containment, a paymentType holding several codes matches each of them. With no
     * tender or an unmapped one the code is empty, and the fee never applies.
     */
    public boolean isCustomFeesApplied(CustomFee customFee) {
        String paymentType = customFee.getPaymentType();
        String mappedTenderType = mapTenderTypeToPaymentType(tenderType);
        boolean applied = !mappedTenderType.isEmpty() &&
                paymentType != null && paymentType.contains(mappedTenderType);

        // Log debug information
        Map<String, Object> params = new HashMap<>();
        params.put("paymentType", paymentType);
        params.put("tenderType", tenderType != null ? tenderType.getDisplayName() : null);
        params.put("applied", applied);
        // This runs for every enabled fee each time any fee-inclusive total is computed, so one
        // screen refresh can log many events.
        FirebaseLogUtils.getInstance().logEvent("ShoppingCart_isCustomFeesApplied", params);

        return applied;
    }

    /**
     * Matches on the tender's display name, so a renamed or unknown display name maps to the empty
     * code and no fee applies to it.
     */
    private String mapTenderTypeToPaymentType(TenderType tenderType) {
        if (tenderType == null) return "";

        switch (tenderType.getDisplayName()) {
            case "Cash":
                return "0";
            case "Credit Card":
                return "1";
            case "Open Loop":
                return "2";
            case "Sponsor Loaded Funds":
                return "3";
            case "Patron Loaded Funds":
                return "4";
            default:
                return "";
        }
    }

    /**
     * The list argument is cleared and refilled as an output, one entry per applied fee. Callers
     * that only need the total pass a new throwaway list. A fee counts only if it is enabled, not
     * deleted, has a positive value and matches the current tender.
     */
    public BigDecimal getCustomFeesAmount(List<AppliedCustomFee> appliedCustomFees) {
        BigDecimal total = BigDecimal.ZERO;
        appliedCustomFees.clear();

        if (enabledCustomFees != null) {
            for (CustomFee customFee : enabledCustomFees) {
                if (customFee.getEnabled() && !customFee.getDeleted() &&
                        customFee.getValue().compareTo(BigDecimal.ZERO) > 0) {
                    if (isCustomFeesApplied(customFee)) {
                        if (customFee.getType() == CustomFeeType.PERCENTAGE) {
                            BigDecimal appliesToTotal = null;
                            // The base for a percentage fee depends on appliesTo. An appliesTo
                            // value outside these three cases leaves the base null, and that fee
                            // is skipped.
                            switch (customFee.getAppliesTo()) {
                                case SUBTOTAL:
                                    appliesToTotal = getItemsTotal();
                                    break;
                                case SUBTOTAL_WITH_TAX:
                                    appliesToTotal = getOrderTotal();
                                    break;
                                case SUBTOTAL_WITH_TAX_AND_TIP:
                                    // The tip here comes from getTip, so a fixed-percentage tip is
                                    // included when it beats the gratuity.
                                    appliesToTotal = getOrderTotal().add(getTip());
                                    break;
                            }
                            if (appliesToTotal != null) {
                                // Percentage fees round half-down to cents: 3 percent of 12.50 is
                                // 0.375, which becomes 0.37 where half-up would give 0.38.
                                BigDecimal customFeeAmount = appliesToTotal.multiply(customFee.getValue())
                                        .divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_DOWN);
                                total = total.add(customFeeAmount);
                                appliedCustomFees.add(new AppliedCustomFee(customFee, customFeeAmount));
                            }
                        } else if (customFee.getType() == CustomFeeType.FIXED_AMOUNT) {
                            // A fixed fee is added at its configured value, with no rounding or
                            // scaling.
                            total = total.add(customFee.getValue());
                            appliedCustomFees.add(new AppliedCustomFee(customFee, customFee.getValue()));
                        }
                    }
                }
            }
        }
        return total;
    }

    /**
     * Adds the tip to the total without tip (order total, service fee and any round-up donation)
     * and rounds to cents. Custom fees are not included.
     */
    public BigDecimal getGrandTotalWithTip() {
        return getTotalWithoutTip().add(getTip()).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * The cash-discounted order total plus the cash-discounted service fee, without tip, donation
     * or custom fees.
     */
    public BigDecimal getCashDiscountedGrandTotal() {
        return getCashDiscountedOrderTotal().add(getCashDiscountedServiceFee()).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * As with the tip-inclusive grand total, custom fees are added only when the sum before them
     * is positive.
     */
    public BigDecimal getCashDiscountedGrandTotalWithCustomFees() {
        BigDecimal grandTotalWithoutCustomFees = getCashDiscountedOrderTotal().add(getCashDiscountedServiceFee());
        return (grandTotalWithoutCustomFees.compareTo(BigDecimal.ZERO) > 0
                ? grandTotalWithoutCustomFees.add(getCustomFeesAmount(new ArrayList<>()))
                : grandTotalWithoutCustomFees).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * getBalanceWithoutTip computes the same sum as getTotalWithoutTip, so this matches
     * getGrandTotalWithTip.
     */
    public BigDecimal getRemainingBalance() {
        return getBalanceWithoutTip()
                .add(getTip()).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * The order total and service fee are rounded to cents before the stored donation is added.
     * calculateRoundUpDonation must run first for the donation to be current.
     */
    public BigDecimal getTotalWithoutTip() {
        BigDecimal total = getOrderTotal().add(getServiceFee()).setScale(2, BigDecimal.ROUND_HALF_UP);
        if (roundUpDonationEnabled) {
            total = total.add(getRoundUpDonationTotal());
        }
        return total;
    }

    /**
     * Unlike getGrandTotalWithTipAndCustomFees, custom fees are added here even when the total is
     * zero.
     */
    public BigDecimal getTotalWithoutTipWithCustomFees() {
        BigDecimal totalWithoutTip = getTotalWithoutTip();
        BigDecimal customFees = getCustomFeesAmount(new ArrayList<>());
        totalWithoutTip = totalWithoutTip.add(customFees);
        return totalWithoutTip.setScale(2, RoundingMode.HALF_UP);
    }

    public BigDecimal getBalanceWithoutTip() {
        BigDecimal total = getOrderTotal().add(getServiceFee()).setScale(2, BigDecimal.ROUND_HALF_UP);
        if (roundUpDonationEnabled) {
            total = total.add(getRoundUpDonationTotal());
        }
        return total;
    }

    /**
     * The same parts as getBalanceWithoutTip plus custom fees, but rounded only once, after
     * everything is summed.
     */
    public BigDecimal getBalanceWithoutTipWithCustomFees() {
        BigDecimal balance = getOrderTotal().add(getServiceFee());
        if (roundUpDonationEnabled) {
            balance = balance.add(getRoundUpDonationTotal());
        }
        balance = balance.add(getCustomFeesAmount(new ArrayList<>()));
        return balance.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * getTaxesTotal returns four decimal places, so it is rounded to cents here before being added
     * to the already rounded items total.
     */
    public BigDecimal getOrderTotal() {
        return getItemsTotal().add(getTaxesTotal().setScale(2, BigDecimal.ROUND_HALF_UP));
    }

    /**
     * No rounding here: the cash tax total carries four decimal places until a caller such as
     * getCashDiscountedGrandTotal rounds the sum.
     */
    private BigDecimal getCashDiscountedOrderTotal() {
        return getCashDiscountedItemsTotal().add(getCashDiscountedTaxesTotal());
    }

    /**
     * Allocation runs first so the per-line figures set by recalculateTaxAllocation reflect the
     * current lines before their totals are summed.
     */
    public BigDecimal getItemsTotal() {
        recalculateTaxAllocation();
        BigDecimal itemTotal = BigDecimal.ZERO;
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            itemTotal = itemTotal.add(shoppingCartItem.getTotalPrice());
        }
        return itemTotal.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * With an order, a stored donation that the order already carries (enabled, positive and
     * equal) is returned unchanged. Otherwise the donation becomes the gap between the order's
     * remaining balance and MathUtils.ceilToDollar of it. Without an order, the gap is taken from
     * the cart total with service fee and tip. Either way the result is stored for the total
     * getters.
     */
    public BigDecimal calculateRoundUpDonation(Order order, BigDecimal tipOverride) {
        if (order != null) {
            if (order.isRoundUpDonationEnabled()
                    && order.getRoundUpDonationTotal().compareTo(BigDecimal.ZERO) > 0
                    && order.getRoundUpDonationTotal().compareTo(roundUpDonationTotal) == 0) {
                return roundUpDonationTotal;
            }

            BigDecimal balance = order.getRemainingBalance();
            BigDecimal roundedUpTotal = MathUtils.ceilToDollar(balance);
            roundUpDonationTotal = roundedUpTotal.subtract(balance);

            return roundUpDonationTotal;
        }

        BigDecimal balanceForCalculation = getTotalWithServiceFeeAndTip(tipOverride);
        BigDecimal roundedTotal = getGrandTotalWithRoundUpDonation(tipOverride);

        roundUpDonationTotal = roundedTotal.subtract(balanceForCalculation);

        return roundUpDonationTotal;
    }

    public BigDecimal getRoundUpDonationTotal() {
        return roundUpDonationTotal;
    }

    /**
     * Uses the same tip choice as getTotalWithServiceFeeAndTip, so it stays consistent with
     * calculateRoundUpDonation.
     */
    public BigDecimal getGrandTotalWithRoundUpDonation(BigDecimal tipOverride) {
        return MathUtils.ceilToDollar(getTotalWithServiceFeeAndTip(tipOverride));
    }

    /**
     * The same sum as getTotalWithoutTip, but never including the round-up donation.
     */
    private BigDecimal getTotalWithServiceFee() {
        return getOrderTotal()
                .add(getServiceFee())
                .setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * A tip override counts only when positive; null or zero falls back to getTip. Custom fees and
     * the donation are not included.
     */
    private BigDecimal getTotalWithServiceFeeAndTip(BigDecimal tipOverride) {
        BigDecimal balance = getOrderTotal();
        if (tipOverride != null && tipOverride.compareTo(BigDecimal.ZERO) > 0) {
            balance = balance.add(getServiceFee()).add(tipOverride);
        } else {
            balance = balance.add(getServiceFee()).add(getTip());
        }
        return balance.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Unlike getItemsTotal, this does not rerun tax allocation before summing.
     */
    public BigDecimal getCashDiscountedItemsTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            total = total.add(shoppingCartItem.getCashDiscountedTotalPrice());
        }
        return total.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Only lines still at regular price count, so coupon-, bundle- and gift-discounted lines are
     * left out.
     */
    public BigDecimal getRegularPriceItemsTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            if (shoppingCartItem.getStatus() == ProductStatus.REGULAR_PRICE)
                total = total.add(shoppingCartItem.getTotalPrice());
        }
        return total.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Coupons can apply to regular-price lines and to bundle-discounted lines. Lines discounted
     * any other way are excluded, and the same test chooses which lines applyCoupon discounts.
     */
    public BigDecimal getCouponEligibleItemsTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            if (shoppingCartItem.getStatus() == ProductStatus.REGULAR_PRICE ||
                (shoppingCartItem.getStatus() == ProductStatus.DISCOUNTED &&
                 hasMultiProductDiscountPromotion(shoppingCartItem))) {
                total = total.add(shoppingCartItem.getTotalPrice());
            }
        }
        return total.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Each line's tax plus the service fee tax, kept at four places; rounding to cents happens in
     * getOrderTotal.
     */
    public BigDecimal getTaxesTotal() {
        recalculateTaxAllocation();
        BigDecimal total = BigDecimal.ZERO;
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            total = total.add(shoppingCartItem.getTotalTax());
        }
        return total.add(getServiceFeeTax()).setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Recalculates the allocated (proportional) tax for each shopping cart item
     * based on the cart's combined subtotal at every tax rate.
     */
    public void recalculateTaxAllocation() {
        // Allocations are cleared first, so stale shares from an earlier call never survive, even
        // when the cart is now empty.
        if (shoppingCartItems == null) return;

        for (ShoppingCartItem item : shoppingCartItems) {
            item.setAllocatedTax(null);
            item.setAllocatedSubtotal(null);
        }

        if (shoppingCartItems.isEmpty()) return;

        // On inclusive menus only regular-price lines take the inclusive path. Discounted lines
        // are taxed on top of their discounted totals like exclusive lines.
        boolean isTaxInclusive = menu != null &&
                menu.getMenuTaxType() == TaxType.INCLUSIVE;

        // Group items by tax rate, separating inclusive-tax items
        // (only for REGULAR_PRICE items) from exclusive-tax items.
        Map<Double, List<ShoppingCartItem>> taxGroups = new LinkedHashMap<>();
        Map<Double, List<ShoppingCartItem>> inclusiveTaxGroups = new LinkedHashMap<>();

        // LinkedHashMap keeps rates in the order first seen in the sorted list, so allocation runs
        // in the same order on every call.
        for (ShoppingCartItem item : shoppingCartItems) {
            boolean isInclusive = isTaxInclusive &&
                    item.getStatus() == ProductStatus.REGULAR_PRICE;
            double taxRate = item.getProduct().getTaxRate();
            Map<Double, List<ShoppingCartItem>> targetGroups =
                    isInclusive ? inclusiveTaxGroups : taxGroups;
            List<ShoppingCartItem> group = targetGroups.get(taxRate);
            if (group == null) {
                group = new ArrayList<>();
                targetGroups.put(taxRate, group);
            }
            group.add(item);
        }

        // --- Exclusive tax groups: allocate combined tax proportionally ---
        for (Map.Entry<Double, List<ShoppingCartItem>> entry : taxGroups.entrySet()) {
            double taxRate = entry.getKey();
            List<ShoppingCartItem> itemsAtRate = entry.getValue();

            BigDecimal subtotalAtRate = BigDecimal.ZERO;
            for (ShoppingCartItem item : itemsAtRate) {
                subtotalAtRate = subtotalAtRate.add(item.getTotalPrice());
            }

            // Tax is computed once per rate on the combined subtotal and then split, not rounded
            // line by line. Three lines of 0.33 at 10 percent would give 0.03 each (0.09 in all),
            // while the combined 0.99 gives 0.099, which rounds to 0.10, and that is the amount
            // split among them.
            BigDecimal taxAtRate = subtotalAtRate
                    .multiply(BigDecimal.valueOf(taxRate))
                    .divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);

            // Keys are positions within this rate's list, so the allocation for key i goes back to
            // itemsAtRate.get(i).
            Map<Integer, BigDecimal> itemAmounts = new LinkedHashMap<>();
            for (int i = 0; i < itemsAtRate.size(); i++) {
                itemAmounts.put(i, itemsAtRate.get(i).getTotalPrice());
            }

            Map<Integer, BigDecimal> allocations =
                    MathUtils.splitProportionally(taxAtRate, itemAmounts);

            for (int i = 0; i < itemsAtRate.size(); i++) {
                itemsAtRate.get(i).setAllocatedTax(allocations.get(i));
            }
        }

        // --- Inclusive tax groups: back-calculate tax and derive subtotal ---
        for (Map.Entry<Double, List<ShoppingCartItem>> entry : inclusiveTaxGroups.entrySet()) {
            double taxRate = entry.getKey();
            List<ShoppingCartItem> itemsAtRate = entry.getValue();

            BigDecimal totalInclusiveAtRate = BigDecimal.ZERO;
            for (ShoppingCartItem item : itemsAtRate) {
                totalInclusiveAtRate = totalInclusiveAtRate
                        .add(item.getDisplayPriceTotal());
            }

            // Back-calculates the tax inside a tax-included gross as gross × rate / (100 + rate):
            // 11.00 at 10 percent gives 110.00 / 110 = 1.00. The gross is rounded to cents before
            // this.
            BigDecimal taxAtRate = totalInclusiveAtRate
                    .setScale(2, RoundingMode.HALF_UP)
                    .multiply(BigDecimal.valueOf(taxRate))
                    .divide(BigDecimal.valueOf(taxRate + 100), 2,
                            RoundingMode.HALF_UP);

            Map<Integer, BigDecimal> itemAmounts = new LinkedHashMap<>();
            for (int i = 0; i < itemsAtRate.size(); i++) {
                itemAmounts.put(i, itemsAtRate.get(i).getDisplayPriceTotal());
            }

            Map<Integer, BigDecimal> allocations =
                    MathUtils.splitProportionally(taxAtRate, itemAmounts);

            for (int i = 0; i < itemsAtRate.size(); i++) {
                ShoppingCartItem item = itemsAtRate.get(i);
                BigDecimal itemTax = allocations.get(i);
                item.setAllocatedTax(itemTax);
                // The pre-tax subtotal is the rounded gross minus this line's tax share, so 11.00
                // − 1.00 = 10.00, and subtotal plus tax equals the gross for each line.
                item.setAllocatedSubtotal(
                        item.getDisplayPriceTotal()
                                .setScale(2, RoundingMode.HALF_UP)
                                .subtract(itemTax));
            }
        }
    }

    /**
     * Tax on the display prices net of bundle shares, plus the service fee tax, rounded to cents.
     */
    private BigDecimal getDiscountedTaxesTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            total = total.add(getItemDiscountedTax(shoppingCartItem));
        }
        return total.add(getServiceFeeTax()).setScale(2, RoundingMode.HALF_UP);
    }

    private BigDecimal getItemDiscountedTax(ShoppingCartItem shoppingCartItem) {
        // On inclusive menus the tax is already inside the price: 11.00 at 10 percent gives 11.00
        // / 1.10 = 10.0000, and the tax is 1.0000.
        if (menu != null && menu.getMenuTaxType() == TaxType.INCLUSIVE) {
            BigDecimal basePrice = getItemDiscountedDisplayPrice(shoppingCartItem);
            double taxRate = shoppingCartItem.getProduct().getTaxRate();
            BigDecimal taxMultiplier = BigDecimal.ONE.add(BigDecimal.valueOf(taxRate / 100));
            BigDecimal itemPriceWithoutTax = basePrice.divide(taxMultiplier, 4, RoundingMode.HALF_UP);
            return basePrice.subtract(itemPriceWithoutTax).setScale(4, RoundingMode.HALF_UP);
        } else {
            // divide with only a rounding mode keeps the scale of the product, which is then
            // widened to four places.
            return getItemDiscountedDisplayPrice(shoppingCartItem)
                    .multiply(BigDecimal.valueOf(shoppingCartItem.getProduct().getTaxRate()))
                    .divide(Constants.BIG_DECIMAL_HUNDRED, RoundingMode.HALF_UP)
                    .setScale(4, RoundingMode.HALF_UP);
        }
    }

    /**
     * Each line's tax is rounded to four places before summing. Service fee tax is not included
     * here; getCashDiscountedServiceFeeTax returns it separately.
     */
    public BigDecimal getCashDiscountedTaxesTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            // The cash-discounted line total is before tax on inclusive menus too, so the rate goes on top.
            total = total.add(shoppingCartItem.getCashDiscountedTotalPrice().multiply(BigDecimal.valueOf(shoppingCartItem.getProduct().getTaxRate())).divide(Constants.BIG_DECIMAL_HUNDRED, 4, RoundingMode.HALF_UP));
        }

        return total.setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Falls back to USD and logs an error when initialize has not supplied a menu.
     */
    public MenuCurrency getShoppingCartCurrency() {
        if (menu != null) {
            return menu.getCurrency();
        } else {
            Log.e("ShoppingCart", "Menu is null, returning default currency USD");
            return MenuCurrency.USD;
        }
    }

    public boolean isCurrentlyTab() {
        return currentlyTab;
    }

    /**
     * clear runs first, which also resets transactionStartTime, so timing restarts at the moment
     * the tab is opened. The tab's product lines are added by reference and then sorted. Tip,
     * service fee rate, dining preference and note come from the tab, while any coupon is not
     * restored.
     */
    public void addTab(Tab tab) {
        clear();

        this.tab = tab;
        this.currentlyTab = true;

        startTransactionTiming();

        this.shoppingCartItems.addAll(tab.getTabProducts());
        Collections.sort(this.shoppingCartItems);

        this.gratuity = tab.getTips();
        this.serviceFeeRate = tab.getServiceFeeRate();
        this.diningPreference = tab.getDiningPreference();
        this.orderNote = tab.getOrderNote();

        // The tab's bundle promotions replace the cart's list only when the tab has some, so their
        // shares apply again to the restored lines.
        if (tab.getDisplayMultiProductDiscountPromotions() != null
                && !tab.getDisplayMultiProductDiscountPromotions().isEmpty()) {
            appliedMultiProductDiscountPromotions.clear();
            appliedMultiProductDiscountPromotions.addAll(tab.getDisplayMultiProductDiscountPromotions());
        }
    }

    public Tab getTab() {
        return tab;
    }

    public DiningPreference getDiningPreference() {
        return diningPreference;
    }

    public void setDiningPreference(DiningPreference diningPreference) {
        this.diningPreference = diningPreference;
    }

    public Order generateOrder(Context context) throws DataIntegrityException {
        // Ensure per-item tax allocation is up to date
        recalculateTaxAllocation();

        // Common fields are filled first; this call also advances the stored order counter.
        Order order = generateCommonOrderInfo(context);

        order.setRoundUpDonationEnabled(this.isRoundUpDonationEnabled());
        // The donation is copied only while enabled; otherwise the order gets zero even if a stale
        // value is stored.
        order.setRoundUpDonationTotal(this.isRoundUpDonationEnabled() ? this.getRoundUpDonationTotal() : BigDecimal.ZERO);

        order.setGrandTotal(getGrandTotalWithTipAndCustomFees());
        order.setGrandTotalBeforeVariableCharges(getTotalWithoutTip());
        order.setTaxesTotal(getTaxesTotal());
        order.setSubtotal(getItemsTotal());

        // Generate custom fees using getCustomFeesAmount so totals remain consistent with grand total.
        // This ensures that percentage custom fees based on SUBTOTAL_WITH_TAX_AND_TIP include the tip
        List<AppliedCustomFee> applied = new ArrayList<>();
        BigDecimal customFeeTotal = getCustomFeesAmount(applied);
        order.setCustomFeeTotal(customFeeTotal);
        order.setCustomFees(new ArrayList<>(applied));
        order.setOrderTotal(getOrderTotal());
        // Hands the order the cart's own list, so any later change to the cart's lines changes the
        // list the order was given.
        order.setItemsFromShoppingCart(getShoppingCartItems());
        order.setTip(getTip());
        
        order.setTransactionStartTime(transactionStartTime);
        
        // Gift-with-purchase details go on the order only after a clerk response is recorded. A
        // catalog id of zero or less, including the -1 default, is stored as null.
        if (lastGwpClerkResponse != null) {
            order.setGwpPromotionId(lastGwpPromotionId);
            order.setGwpGiftProductCatalogId(lastGwpGiftProductCatalogId > 0 ? lastGwpGiftProductCatalogId : null);
            order.setGwpClerkResponse(lastGwpClerkResponse);
        }

        return order;
    }

    /**
     * Uses the cash-discounted totals throughout. Tax allocation is not rerun here and no tip is
     * set. The amount before variable charges is the grand total itself, custom fees included.
     */
    public Order generateCashDiscountedOrder(Context context) throws DataIntegrityException {
        Order order = generateCommonOrderInfo(context);

        order.setRoundUpDonationEnabled(this.isRoundUpDonationEnabled());
        order.setRoundUpDonationTotal(this.isRoundUpDonationEnabled() ? this.getRoundUpDonationTotal() : BigDecimal.ZERO);

        order.setGrandTotal(getCashDiscountedGrandTotalWithCustomFees());
        List<AppliedCustomFee> applied = new ArrayList<>();
        BigDecimal customFeeTotal = getCustomFeesAmount(applied);
        order.setCustomFeeTotal(customFeeTotal);
        order.setCustomFees(new ArrayList<>(applied));
        order.setGrandTotalBeforeVariableCharges(order.getGrandTotal());
        order.setTaxesTotal(getCashDiscountedTaxesTotal());
        order.setSubtotal(getCashDiscountedItemsTotal());
        order.setOrderTotal(getCashDiscountedOrderTotal());
        order.setCashDiscountedItemsFromShoppingCart(getShoppingCartItems());

        order.setTransactionStartTime(transactionStartTime);
        
        if (lastGwpClerkResponse != null) {
            order.setGwpPromotionId(lastGwpPromotionId);
            order.setGwpGiftProductCatalogId(lastGwpGiftProductCatalogId > 0 ? lastGwpGiftProductCatalogId : null);
            order.setGwpClerkResponse(lastGwpClerkResponse);
        }

        return order;
    }

    private Order generateCommonOrderInfo(Context context) throws DataIntegrityException {
        // Order id, counter, tablet, location group and user all come from this private
        // preferences file.
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        Order order = new Order();

        long tabletId = mSharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L);

        long lastOrderCounter = mSharedPreferences.getLong("com.garbevia.bestring.pref.ORDER_COUNTER", 0);
        // The id is built as tablet, stored timestamp string and counter joined by hyphens.
        // Example: tablet 7 with counter 41 gives "7-<timestamp>-41", and the counter is then
        // stored as 42.
        String orderId = tabletId + "-" + mSharedPreferences.getString("com.garbevia.bestring.pref.TIMESTAMP", "0") + "-" + lastOrderCounter;
        // refresh order counter
        {
            SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();
            mSharedPreferencesEditor.putLong("com.garbevia.bestring.pref.ORDER_COUNTER", ++lastOrderCounter);
            // apply writes the new counter in memory at once and to disk later. The counter moves
            // before any check below can throw, so a rejected order still uses up its number.
            mSharedPreferencesEditor.apply();
        }

        order.setOrderId(orderId);
        order.setOrderNote(getOrderNote());
        if (getDiningPreference() != null)
            order.setDiningPreference(getDiningPreference());
        // Needs a menu: without initialize this throws NullPointerException.
        order.setMenuId(menu.getId());
        order.setCurrency(getShoppingCartCurrency());
        order.setLocationId(menu.getLocationId());
        order.setLocationGroupId(mSharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
        // A missing location group preference reads back as 0, which counts as invalid and stops
        // order creation.
        if (order.getLocationGroupId() == 0)
            throw new DataIntegrityException("Location group ID can not be null");
        order.setTabletId(tabletId);
        order.setIsTab(isCurrentlyTab());
        // Service fee fields are filled only for tab orders.
        if (order.isTab()) {
            order.setIsTab(true);
            order.setTab(new OrderTab(tab.getName(),
                    tab.getStatus(),
                    tab.getOpenTimestamp(),
                    tab.getCloseTimestamp(),
                    tab.isLocal()));

            order.setServiceFeeRate(getServiceFeeRate());
            order.setServiceFee(getServiceFee());
            order.setServiceFeeTaxRate(menu.getServiceFeeTaxRate());
            order.setServiceFeeTax(getServiceFeeTax());
        }
        order.setPayments(new ArrayList<>());
        order.setItemsCounter(getItemsCounter());
        order.setUserId(mSharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0));
        order.setUsername(mSharedPreferences.getString("com.garbevia.bestring.pref.USER_NAME", ""));
        // Only the coupon's id and amount are copied onto the order.
        if (coupon != null) {
            order.setCoupon(new OrderCoupon());
            order.getCoupon().setId(coupon.getId());
            order.getCoupon().setAmount(coupon.getAmount());
        }

        return order;
    }

    /**
     * Sets the coupon ratio to the coupon amount over the eligible total when the coupon is
     * smaller, and otherwise to one, meaning full coverage. An eligible total of zero with a
     * positive coupon leaves the ratio at one, so no division by zero occurs.
     */
    public void applyCoupon(Coupon coupon) {
        this.coupon = coupon;
        BigDecimal couponPercentage = BigDecimal.ONE;
        BigDecimal couponAmount = coupon.getAmount();
        BigDecimal eligibleItemsTotal = getCouponEligibleItemsTotal();
        if (coupon.getAmount().compareTo(eligibleItemsTotal) < 0)
            couponPercentage = couponAmount.divide(eligibleItemsTotal, 20, RoundingMode.HALF_UP);

        // With full coverage, each eligible line gets a 100 percent coupon discount whose redeemed
        // amount is its whole total, and its final price becomes zero. The amount field holds the
        // full coupon amount on every line.
        if (couponPercentage.compareTo(BigDecimal.ONE) == 0) {
            for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
                if (shoppingCartItem.getStatus() == ProductStatus.REGULAR_PRICE ||
                    (shoppingCartItem.getStatus() == ProductStatus.DISCOUNTED &&
                     hasMultiProductDiscountPromotion(shoppingCartItem))) {
                    OrderItemDiscount discount = new OrderItemDiscount();
                    discount.setType(DiscountType.COUPON_DISCOUNTED);
                    discount.setAmountRedeemed(shoppingCartItem.getTotalPrice());
                    discount.setAmount(coupon.getAmount());
                    discount.setPercentage(Constants.BIG_DECIMAL_HUNDRED);
                    discount.setAppliedPromotionId(coupon.getId());
                    discount.setSequence(shoppingCartItem.getDiscounts().size() + 1);
                    shoppingCartItem.getDiscounts().add(discount);
                    shoppingCartItem.setStatus(ProductStatus.DISCOUNTED);
                    shoppingCartItem.setFinalPrice(BigDecimal.ZERO);

                    shoppingCartItem.recalculateSubItemsPriceAndModifiersPriceAndDiscounts();
                }
            }
        } else {
            // A partial coupon takes the same fraction from each eligible line. Example: coupon
            // 5.00 over 15.00 gives a ratio of 0.3333…, so a 10.00 line gets 3.33 off and a 5.00
            // line gets 1.67 off. The stored percentage becomes 33.333333.
            BigDecimal totalDiscount = BigDecimal.ZERO;
            OrderItemDiscount maxDiscount = null;
            ShoppingCartItem maxDiscountItem = null;
            for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
                if (shoppingCartItem.getStatus() == ProductStatus.REGULAR_PRICE ||
                    (shoppingCartItem.getStatus() == ProductStatus.DISCOUNTED &&
                     hasMultiProductDiscountPromotion(shoppingCartItem))) {
                    shoppingCartItem.setStatus(ProductStatus.DISCOUNTED);
                    OrderItemDiscount orderItemDiscount = new OrderItemDiscount();
                    orderItemDiscount.setType(DiscountType.COUPON_DISCOUNTED);
                    orderItemDiscount.setAmount(coupon.getAmount());
                    orderItemDiscount.setSequence(shoppingCartItem.getDiscounts().size() + 1);
                    orderItemDiscount.setAppliedPromotionId(coupon.getId());
                    orderItemDiscount.setPercentage(couponPercentage.multiply(Constants.BIG_DECIMAL_HUNDRED).setScale(6, BigDecimal.ROUND_HALF_UP));
                    BigDecimal itemDiscount = shoppingCartItem.getTotalPrice().multiply(couponPercentage).setScale(2, BigDecimal.ROUND_HALF_UP);
                    orderItemDiscount.setAmountRedeemed(itemDiscount);
                    shoppingCartItem.getDiscounts().add(orderItemDiscount);
                    // The final price is per unit, (line total − line discount) / quantity, to six
                    // places.
                    shoppingCartItem.setFinalPrice(shoppingCartItem.getTotalPrice().subtract(itemDiscount).divide(new BigDecimal(shoppingCartItem.getQuantity()), 6, RoundingMode.HALF_UP));

                    shoppingCartItem.recalculateSubItemsPriceAndModifiersPriceAndDiscounts();

                    totalDiscount = totalDiscount.add(itemDiscount);
                    // Tracks the line with the highest final unit price; on a tie the earlier line
                    // stays.
                    if (maxDiscountItem == null || maxDiscountItem.getFinalPrice().compareTo(shoppingCartItem.getFinalPrice()) < 0) {
                        maxDiscountItem = shoppingCartItem;
                        maxDiscount = orderItemDiscount;
                    }
                }
            }

            // Cent rounding can make the line discounts miss the coupon amount, and the difference
            // is moved onto the tracked line. Example: 1.00 over three 1.00 lines gives 0.33 each,
            // 0.99 in all. The difference −0.01 adds 0.01 to that line's redeemed amount (0.34)
            // and lowers its unit price by 0.01 divided by its quantity.
            if (totalDiscount.compareTo(couponAmount) != 0 && maxDiscountItem != null) {
                BigDecimal diff = totalDiscount.subtract(couponAmount);
                BigDecimal itemDiff = diff.divide(new BigDecimal(maxDiscountItem.getQuantity()), 6, RoundingMode.HALF_UP);
                maxDiscountItem.setFinalPrice(maxDiscountItem.getFinalPrice().add(itemDiff));
                maxDiscount.setAmountRedeemed(maxDiscount.getAmountRedeemed().subtract(diff));
            }
        }
    }

    /**
     * Strips coupon discounts from discounted lines. A line left with no discounts goes back to
     * regular price and recomputes its prices. A line with others left has them rebuilt through
     * addDiscount from each one's type and percentage, in their original order.
     */
    public void removeCoupon() {
        this.coupon = null;
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            if (shoppingCartItem.getStatus() == ProductStatus.DISCOUNTED) {
                List<OrderItemDiscount> couponsToDelete = new ArrayList<>();
                for (OrderItemDiscount orderItemDiscount : shoppingCartItem.getDiscounts()) {
                    if (orderItemDiscount.getType() == DiscountType.COUPON_DISCOUNTED)
                        couponsToDelete.add(orderItemDiscount);
                }
                if (couponsToDelete.size() > 0) {
                    shoppingCartItem.getDiscounts().removeAll(couponsToDelete);

                    if (shoppingCartItem.getDiscounts().size() == 0) {
                        shoppingCartItem.setStatus(ProductStatus.REGULAR_PRICE);
                        shoppingCartItem.recalculateFinalPrice();
                        shoppingCartItem.recalculateSubItemsPriceAndModifiersPriceAndDiscounts();
                    } else {
                        List<OrderItemDiscount> discounts = shoppingCartItem.getDiscounts();
                        shoppingCartItem.setDiscounts(new ArrayList<>());
                        for (OrderItemDiscount newDiscount : discounts) {
                            shoppingCartItem.addDiscount(newDiscount.getType(), newDiscount.getPercentage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Lines with a zero total are skipped. So is any line whose last discount is already a cash
     * discount, so repeated calls do not stack a second one. The percentage comes from the menu's
     * cash tender settings, so a menu is required.
     */
    public void applyCashDiscountToItems() {
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            if(shoppingCartItem.getTotalPrice().compareTo(BigDecimal.ZERO) > 0 &&
                    (shoppingCartItem.getDiscounts().size() == 0
                            || shoppingCartItem.getDiscounts().get(shoppingCartItem.getDiscounts().size() - 1).getType() != DiscountType.CASH_DISCOUNTED)) {
                shoppingCartItem.addDiscount(DiscountType.CASH_DISCOUNTED, BigDecimal.valueOf(getInstance().getMenu().getTenderTypes().getCash().getCashDiscountPercentage()));
            }
        }
    }

    /**
     * Each call appends one more SFT discount of 100 percent to every line, whatever discounts it
     * already has.
     */
    public void applySFTDiscountToItems() {
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            shoppingCartItem.addDiscount(DiscountType.SFT_DISCOUNTED, Constants.BIG_DECIMAL_HUNDRED);
        }
    }

    public String getExoOrderId() {
        return exoOrderId;
    }

    public void setExoOrderId(String exoOrderId) {
        this.exoOrderId = exoOrderId;
    }

    /**
     * Looks the promotion up by example: a blank entity with only the id set is passed to a new
     * DAO, and its findOneByExample result is returned.
     */
    public SponsorLoadedFundsPromotion getSponsorLoadedFundsPromotion(
            Context context, Long sponsorLoadedFundsPromotionId) {
        SponsorLoadedFundsPromotionDao sponsorLoadedFundsPromotionDao =
                new SponsorLoadedFundsPromotionDao(context);
        SponsorLoadedFundsPromotion sponsorLoadedFundsPromotion =
                new SponsorLoadedFundsPromotion();
        sponsorLoadedFundsPromotion.setId(sponsorLoadedFundsPromotionId);
        return sponsorLoadedFundsPromotionDao.findOneByExample(sponsorLoadedFundsPromotion);
    }

    /**
     * Collects distinct product catalog ids in cart order; lines without a product or catalog id
     * are skipped.
     */
    public List<Long> getItemProductCatalogIds() {
        List<Long> productCatalogIds = new ArrayList<>();
        for (ShoppingCartItem shoppingCartItem : ShoppingCart.getInstance().getShoppingCartItems()) {
            if (shoppingCartItem.getProduct() != null) {
                Long productCatalogId = shoppingCartItem.getProduct().getProductCatalogId();

                if (productCatalogId != null && !productCatalogIds.contains(productCatalogId)) {
                    productCatalogIds.add(productCatalogId);
                }
            }
        }
        return productCatalogIds;
    }

    public List<DisplayMultiProductDiscountPromotion> getAppliedMultiProductDiscountPromotions() {
        return appliedMultiProductDiscountPromotions;
    }

    /**
     * Replaces the list reference. clear and invalidateMultiProductDiscountCache accept null, but
     * getMultiProductDiscountTotal and getItemDiscountedDisplayPrice iterate it directly.
     */
    public void setAppliedMultiProductDiscountPromotions(List<DisplayMultiProductDiscountPromotion> appliedMultiProductDiscountPromotions) {
        this.appliedMultiProductDiscountPromotions = appliedMultiProductDiscountPromotions;
    }

    /**
     * Drops each applied promotion's cached group total and discount, which
     * calculateItemDiscountFromPromotionUsingCache reads.
     */
    public void invalidateMultiProductDiscountCache() {
        if (appliedMultiProductDiscountPromotions != null) {
            for (DisplayMultiProductDiscountPromotion promo : appliedMultiProductDiscountPromotions) {
                promo.invalidateCache();
            }
        }
    }

    /**
     * True only while a gift line added through addGiftWithPurchaseItem is still mapped for this
     * promotion.
     */
    public boolean hasGiftWithPurchaseApplied(long promotionId) {
        return appliedGiftWithPurchasePromotionToProductId.containsKey(promotionId);
    }
    
    public void declineGiftWithPurchase(long promotionId) {
        declinedGiftWithPurchasePromotionIds.add(promotionId);
    }
    
    public boolean hasDeclinedGiftWithPurchase(long promotionId) {
        return declinedGiftWithPurchasePromotionIds.contains(promotionId);
    }
    
    /**
     * Overwrites any earlier response, so only the most recent one reaches the generated order.
     */
    public void setGwpClerkResponse(long promotionId, long giftProductCatalogId, int clerkResponse) {
        this.lastGwpPromotionId = promotionId;
        this.lastGwpGiftProductCatalogId = giftProductCatalogId;
        this.lastGwpClerkResponse = clerkResponse;
    }
    
    /**
     * Always appends a new line of quantity one, with a 100 percent gift discount and a final
     * price of zero. Recording the mapping lets the gift be excluded from qualification and
     * removed later. Adding a second gift for the same promotion replaces the mapping. A null
     * product is ignored.
     */
    public void addGiftWithPurchaseItem(Product product, long promotionId) {
        if (product == null) return;
        
        ShoppingCartItem shoppingCartItem = new ShoppingCartItem();
        shoppingCartItem.setProduct(product);
        shoppingCartItem.setQuantity(1);
        shoppingCartItem.getAddingTimestamps().add(Calendar.getInstance().getTimeInMillis());
        
        OrderItemDiscount discount = new OrderItemDiscount();
        discount.setType(DiscountType.GIFT_WITH_PURCHASE_DISCOUNTED);
        discount.setAmount(product.getPrice());
        discount.setAmountRedeemed(product.getPrice());
        discount.setPercentage(Constants.BIG_DECIMAL_HUNDRED);
        discount.setSequence(1);
        discount.setAppliedPromotionId(promotionId);
        shoppingCartItem.getDiscounts().add(discount);
        
        shoppingCartItem.setStatus(ProductStatus.DISCOUNTED);
        shoppingCartItem.setFinalPrice(BigDecimal.ZERO);
        shoppingCartItem.setFinalPriceBeforeDiscounts(product.getPrice());
        
        shoppingCartItems.add(shoppingCartItem);
        Collections.sort(shoppingCartItems);
        
        appliedGiftWithPurchasePromotionToProductId.put(promotionId, product.getId());
    }
    
    public void removeGiftWithPurchaseItem(long promotionId) {
        // Without a recorded gift for this promotion, nothing is removed.
        Long productId = appliedGiftWithPurchasePromotionToProductId.get(promotionId);
        if (productId == null) return;
        
        Iterator<ShoppingCartItem> iterator = shoppingCartItems.iterator();
        while (iterator.hasNext()) {
            ShoppingCartItem item = iterator.next();
            // The search stops at the first line with the gift's product that carries this
            // promotion.
            if (item.getProduct() != null && item.getProduct().getId() == productId) {
                // Lines of the gift's product without this promotion are skipped
                boolean removed = false;
                for (OrderItemDiscount discount : item.getDiscounts()) {
                    if (discount.getAppliedPromotionId() == promotionId) {
                        iterator.remove();
                        removed = true;
                        break;
                    }
                }
                if (removed) break;
            }
        }
        // The mapping is dropped even when no matching line was found, so the promotion no longer
        // counts as applied.
        appliedGiftWithPurchasePromotionToProductId.remove(promotionId);
    }
    
    /**
     * A promotion with neither catalog ids nor group ids never qualifies. Trigger type 1 checks a
     * quantity threshold; any other value, null included, checks a spending threshold.
     */
    public boolean qualifiesForGiftWithPurchase(GiftWithPurchasePromotion promotion) {
        if (promotion == null) return false;
        
        List<Long> productCatalogIds = promotion.getProductCatalogIds();
        List<Long> productGroupIds = promotion.getProductGroupIds();
        
        if ((productCatalogIds == null || productCatalogIds.isEmpty()) && 
            (productGroupIds == null || productGroupIds.isEmpty())) {
            return false;
        }
        
        Long appliedForProductId = appliedGiftWithPurchasePromotionToProductId.get(promotion.getId());
        
        Integer triggerType = promotion.getQualifyingTriggerType();
        boolean isQuantityTrigger = triggerType != null && triggerType == 1;
        
        if (isQuantityTrigger) {
            if (promotion.getMinimumQuantity() == null || promotion.getMinimumQuantity() <= 0) {
                return false;
            }
            
            int qualifyingItemsCount = 0;
            
            for (ShoppingCartItem item : shoppingCartItems) {
                if (item.getProduct() == null) continue;
                
                // The gift line for this promotion is skipped, so the free item cannot help meet
                // its own threshold.
                if (isGiftItem(item, promotion.getId(), appliedForProductId)) {
                    continue;
                }
                
                if (isQualifyingItem(item, productCatalogIds, productGroupIds)) {
                    qualifyingItemsCount += item.getQuantity();
                }
            }
            
            // Quantities add up across lines: with a minimum of 3, qualifying lines of 2 and 1 are
            // enough.
            return qualifyingItemsCount >= promotion.getMinimumQuantity();
        } else {
            if (promotion.getMinimumSpentTotal() == null) return false;
            
            BigDecimal qualifyingTotal = BigDecimal.ZERO;
            
            for (ShoppingCartItem item : shoppingCartItems) {
                if (item.getProduct() == null) continue;
                
                if (isGiftItem(item, promotion.getId(), appliedForProductId)) {
                    continue;
                }
                
                if (isQualifyingItem(item, productCatalogIds, productGroupIds)) {
                    // Spending is measured at each product's base price times quantity, ignoring
                    // discounts. With a minimum of 20.00, two at 8.00 plus one at 5.00 make 21.00
                    // and qualify.
                    qualifyingTotal = qualifyingTotal.add(
                            item.getProduct().getPrice().multiply(
                                    BigDecimal.valueOf(item.getQuantity())));
                }
            }
            
            return qualifyingTotal.compareTo(promotion.getMinimumSpentTotal()) >= 0;
        }
    }
    
    /**
     * A line counts as the gift only when its product matches the mapped product and one of its
     * discounts carries this promotion's id, so a paid line of the same product still counts
     * toward qualifying.
     */
    private boolean isGiftItem(ShoppingCartItem item, long promotionId, Long primaryProductId) {
        if (primaryProductId == null) return false;
        if (item.getProduct() == null) return false;
        
        if (item.getProduct().getId() != primaryProductId) return false;
        
        for (OrderItemDiscount discount : item.getDiscounts()) {
            if (discount.getAppliedPromotionId() == promotionId) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isQualifyingItem(ShoppingCartItem item, List<Long> productCatalogIds, List<Long> productGroupIds) {
        Product product = item.getProduct();
        if (product == null) return false;
        
        // Catalog ids match directly. Group ids are resolved through the menu's product group map,
        // keyed by product id.
        if (productCatalogIds != null && productCatalogIds.contains(product.getProductCatalogId())) {
            return true;
        }
        
        // Group matching needs a non-empty group list and a menu with a product group map;
        // otherwise only catalog ids can match.
        if (productGroupIds != null && !productGroupIds.isEmpty() && menu != null && menu.getProductGroupMap() != null) {
            DisplayProduct displayProduct = menu.getProductGroupMap().get(product.getId());
            if (displayProduct != null && displayProduct.getProductGroup() != null) {
                if (productGroupIds.contains(displayProduct.getProductGroup().getId())) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * True when any discount on the line is a bundle discount, which is what makes an already
     * discounted line coupon-eligible.
     */
    private boolean hasMultiProductDiscountPromotion(ShoppingCartItem shoppingCartItem) {
        if (shoppingCartItem == null || shoppingCartItem.getDiscounts() == null
                || shoppingCartItem.getDiscounts().isEmpty()) {
            return false;
        }

        for (OrderItemDiscount discount : shoppingCartItem.getDiscounts()) {
            if (discount.getType() == DiscountType.BUNDLE_DISCOUNTED) {
                return true;
            }
        }

        return false;
    }

    public long getTransactionStartTime() {
        return transactionStartTime;
    }

    public void setTransactionStartTime(long transactionStartTime) {
        this.transactionStartTime = transactionStartTime;
    }

    /**
     * Only the first call after a reset sets the start time, so later adds keep the original value
     * until clear sets it back to zero.
     */
    public void startTransactionTiming() {
        if (transactionStartTime == 0L) {
            transactionStartTime = System.currentTimeMillis();
        }
    }
}
