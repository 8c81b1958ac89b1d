package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.PromotionAmountType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of display products sharing one multi-product promotion, with the group total, discount
 * and product ids computed on demand and cached.
 */
public class DisplayMultiProductDiscountPromotion {

    private int counter = 0;
    private MultiProductDiscountPromotion multiProductDiscountPromotion;
    private List<DisplayProduct> displayProductGroup;  // Holds the original group as applied

    // Timestamp for sorting based on when the group was created/first added to cart
    private Long groupCreationTimestamp;

    // Caching mechanism for performance
    private List<Long> cachedProductIds;
    private BigDecimal cachedGroupTotalPrice;
    private BigDecimal cachedDiscountAmount;
    /**
     * One flag covers total and discount; the ids have their own null check as well.
     */
    private boolean calculationCacheValid;

    public DisplayMultiProductDiscountPromotion(MultiProductDiscountPromotion multiProductDiscountPromotion) {
        this.multiProductDiscountPromotion = multiProductDiscountPromotion;
        this.displayProductGroup = new ArrayList<>();
        this.calculationCacheValid = false; // Cache not yet calculated

        // Set the timestamp when the group object is first created
        this.groupCreationTimestamp = System.currentTimeMillis();
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    // Get the list of product IDs in the group (for display), using cache if valid
    public List<Long> getProductIds() {
        // calculateAndCacheProductIds does not set the flag, so while it is false the id list is
        // rebuilt on every call.
        if (!calculationCacheValid || cachedProductIds == null) {
            calculateAndCacheProductIds();
        }
        return cachedProductIds;
    }

    public MultiProductDiscountPromotion getMultiProductDiscountPromotion() {
        return multiProductDiscountPromotion;
    }

    public void setMultiProductDiscountPromotion(
            MultiProductDiscountPromotion multiProductDiscountPromotion) {
        this.multiProductDiscountPromotion = multiProductDiscountPromotion;
    }

    // Get the original group of products as applied
    public List<DisplayProduct> getDisplayProductGroup() {
        // Returns the live list; changing it directly does not invalidate the cache, so
        // invalidateCache() must be called afterwards.
        return displayProductGroup;
    }

    // Setter that handles cache invalidation
    public void setDisplayProductGroup(List<DisplayProduct> displayProductGroup) {
        this.displayProductGroup = displayProductGroup;
        // Invalidate cache whenever the source group changes
        this.calculationCacheValid = false;
        this.cachedProductIds = null; // Clear cached IDs too
    }

    public Long getGroupCreationTimestamp() {
        return groupCreationTimestamp;
    }

    public void setGroupCreationTimestamp(Long timestamp) {
        this.groupCreationTimestamp = timestamp;
    }

    // Get the cached group total price (calculates if needed)
    public BigDecimal getCachedGroupTotalPrice() {
        if (!calculationCacheValid) {
            calculateAndCacheGroupTotalPriceAndDiscountAmount();
        }
        return cachedGroupTotalPrice;
    }

    // Get the cached discount amount (calculates if needed)
    public BigDecimal getCachedDiscountAmount() {
        if (!calculationCacheValid) {
            calculateAndCacheGroupTotalPriceAndDiscountAmount();
        }
        return cachedDiscountAmount;
    }

    // Method to invalidate the cache (e.g., if product prices could change)
    public void invalidateCache() {
        this.calculationCacheValid = false;
        this.cachedProductIds = null;
    }

    // Private method to calculate and cache product IDs
    private void calculateAndCacheProductIds() {
        List<Long> ids = new ArrayList<>();
        // Add null checks for safety
        if (displayProductGroup != null) {
            for (DisplayProduct p : displayProductGroup) {
                if (p != null && p.getProduct() != null) {
                    ids.add(p.getProduct().getId());
                }
            }
        }
        this.cachedProductIds = ids;
    }

    // Private method to calculate and cache group total price and discount
    private void calculateAndCacheGroupTotalPriceAndDiscountAmount() {
        BigDecimal total = BigDecimal.ZERO;
        // Add null checks for safety
        if (displayProductGroup != null) {
            // Null entries and entries without a product are skipped and add nothing to the total.
            for (DisplayProduct product : displayProductGroup) {
                if (product != null && product.getProduct() != null) {
                    total = total.add(product.getProduct().getDisplayPrice());
                }
            }
        }

        // Calculate discount amount based on promotion type/values
        BigDecimal discount = BigDecimal.ZERO;
        // A positive fixed amount wins; otherwise the percentage is used, and with neither the
        // discount is zero. multiProductDiscountPromotion must not be null here.
        if (multiProductDiscountPromotion.getAmountType() == PromotionAmountType.FIXED_AMOUNT &&
                multiProductDiscountPromotion.getAmount() != null &&
                multiProductDiscountPromotion.getAmount().compareTo(BigDecimal.ZERO) > 0) {
            // For fixed amount, use that amount directly
            discount = multiProductDiscountPromotion.getAmount();
            // Ensure discount doesn't exceed total
            if (discount.compareTo(total) > 0) {
                // The fixed discount is capped at the group total, e.g. an amount of 15.00 on a
                // 10.00 group gives 10.00.
                discount = total;
            }
        } else if (multiProductDiscountPromotion.getPercentage() > 0) {
            // For percentage discount
            BigDecimal percentageRate = BigDecimal.valueOf(multiProductDiscountPromotion.getPercentage() / 100.0);
            discount = total.multiply(percentageRate).setScale(2, RoundingMode.HALF_UP);
        }
        this.cachedDiscountAmount = discount;

        this.cachedGroupTotalPrice = total;
        this.calculationCacheValid = true; // Mark cache as valid
    }

    // Copy with its own product group list
    @Override
    public DisplayMultiProductDiscountPromotion clone() {
        // The clone gets a new groupCreationTimestamp from the constructor rather than the
        // original's.
        DisplayMultiProductDiscountPromotion cloned = new DisplayMultiProductDiscountPromotion(this.multiProductDiscountPromotion); // Promo itself can be shallow copied
        cloned.setCounter(this.counter);

        // Copy the display product group into a new list (products themselves are shared)
        List<DisplayProduct> clonedGroup = new ArrayList<>();
        if (this.displayProductGroup != null) {
            clonedGroup.addAll(this.displayProductGroup);
        }
        // Going through the setter leaves the clone's cache invalid, so it recomputes from its own
        // list.
        cloned.setDisplayProductGroup(clonedGroup);

        // Timestamp and cache are handled by setDisplayProductGroup and constructor

        return cloned;
    }
}
