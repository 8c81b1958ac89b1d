/*
 * Models a bar tab and works out its money from its TabProduct lines. The items total, service
 * fee, taxes and grand total are recomputed from the current lines and rates on every call and
 * rounded to cents. getCustomFeesAmount reads the cart singleton to learn which custom fees are
 * enabled and which apply, then prices those fees against this tab's totals. The add methods put
 * lines from a merged tab, or cart items, onto this tab as unsaved rows that point at its id.
 * changeTabProductsStatus turns a complimentary or spilled status into per-line discounts.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.CustomFeeType;
import com.garbevia.bestring.enums.DiningPreference;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.utils.Constants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * A bar tab: products ordered over time on one name, paid or closed later. A plain Tab is kept on
 * this tablet (TabDao); a cloud tab is the server's copy and is not local. The card swiped or
 * keyed when the tab was opened, if any, is kept so the tab can be charged on close.
 */
public class Tab extends BaseModel {
    private String name;
    private TabStatus status;
    private long openTimestamp;
    private long closeTimestamp;
    private boolean local;
    private long menuId;
    private long locationId;
    private List<TabProduct> tabProducts;
    private BigDecimal tips;
    private int serviceFeeRate;
    private double serviceFeeTaxRate;
    private DiningPreference diningPreference;
    private String orderNote;
    private List<DisplayMultiProductDiscountPromotion> displayMultiProductDiscountPromotions;
    private CreditCardInfo creditCardInfo;
    private EmvSwipeData emvPayment;

    /**
     * A new tab is local, at regular price, with no products and zero tips. The service fee rate
     * and its tax rate start at 0, so no fee is charged until they are set.
     */
    public Tab() {
        this.status = TabStatus.REGULAR_PRICE;
        this.local = true;
        this.tabProducts = new ArrayList<>();
        this.tips = BigDecimal.ZERO;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TabStatus getStatus() {
        return status;
    }

    public void setStatus(TabStatus status) {
        this.status = status;
    }

    public long getOpenTimestamp() {
        return openTimestamp;
    }

    public void setOpenTimestamp(long openTimestamp) {
        this.openTimestamp = openTimestamp;
    }

    /**
     * 0 while the tab is open.
     */
    public long getCloseTimestamp() {
        return closeTimestamp;
    }

    public void setCloseTimestamp(long closeTimestamp) {
        this.closeTimestamp = closeTimestamp;
    }

    /**
     * True for a tab stored on this tablet, false for a cloud tab.
     */
    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public List<TabProduct> getTabProducts() {
        return tabProducts;
    }

    public void setTabProducts(List<TabProduct> tabProducts) {
        this.tabProducts = tabProducts;
    }

    public BigDecimal getTips() {
        return tips;
    }

    public void setTips(BigDecimal tips) {
        this.tips = tips;
    }

    /**
     * Whole-number percent of the items total, as in the shopping cart.
     */
    public int getServiceFeeRate() {
        return serviceFeeRate;
    }

    public void setServiceFeeRate(int serviceFeeRate) {
        this.serviceFeeRate = serviceFeeRate;
    }

    public double getServiceFeeTaxRate() {
        return serviceFeeTaxRate;
    }

    public void setServiceFeeTaxRate(double serviceFeeTaxRate) {
        this.serviceFeeTaxRate = serviceFeeTaxRate;
    }

    public DiningPreference getDiningPreference() {
        return diningPreference;
    }

    public void setDiningPreference(DiningPreference diningPreference) {
        this.diningPreference = diningPreference;
    }

    public String getOrderNote() {
        return orderNote;
    }

    public void setOrderNote(String orderNote) {
        this.orderNote = orderNote;
    }

    public List<DisplayMultiProductDiscountPromotion> getDisplayMultiProductDiscountPromotions() {
        return displayMultiProductDiscountPromotions;
    }

    public void setDisplayMultiProductDiscountPromotions(List<DisplayMultiProductDiscountPromotion> displayMultiProductDiscountPromotions) {
        this.displayMultiProductDiscountPromotions = displayMultiProductDiscountPromotions;
    }

    /**
     * Card keyed in when the tab was opened, or null.
     */
    public CreditCardInfo getCreditCardInfo() {
        return creditCardInfo;
    }

    public void setCreditCardInfo(CreditCardInfo creditCardInfo) {
        this.creditCardInfo = creditCardInfo;
    }

    /**
     * Card swiped when the tab was opened, or null.
     */
    public EmvSwipeData getEmvPayment() {
        return emvPayment;
    }

    public void setEmvPayment(EmvSwipeData emvPayment) {
        this.emvPayment = emvPayment;
    }

    /**
     * Units on the tab across all its products, not the number of lines: 2 beers and 1 burger
     * give 3.
     */
    public int getProductsCounter() {
        int counter = 0;
        // tabProducts must not be null here or in the totals below; the constructor starts it as
        // an empty list.
        for (TabProduct product : tabProducts) {
            counter += product.getQuantity();
        }
        return counter;
    }

    /**
     * Sum of the products' totals after their discounts, rounded HALF_UP to cents.
     */
    public BigDecimal getItemsTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (TabProduct product : tabProducts) {
            total = total.add(product.getTotalPrice());
        }
        // Lines are summed at their own precision and rounded only once, so fractions of a cent on
        // single lines are not lost before the total is taken.
        return total.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Items total times the service fee rate, for example 25.00 at rate 10 gives 2.50.
     */
    public BigDecimal getServiceFee() {
        // Works from the already rounded items total and rounds to cents HALF_UP in the same
        // divide.
        return getItemsTotal()
                .multiply(BigDecimal.valueOf(serviceFeeRate))
                .divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
    }

    public BigDecimal getServiceFeeTax() {
        // Taken from the already rounded fee. For example, a fee of 2.50 at tax rate 8.0 gives
        // 2.50 × 8 / 100 = 0.20.
        return getServiceFee()
                .multiply(BigDecimal.valueOf(serviceFeeTaxRate))
                .divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
    }

    /**
     * The products' taxes plus the service fee tax, summed at full precision and rounded once to
     * cents: 0.333 + 0.333 gives 0.67.
     */
    public BigDecimal getTaxesTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (TabProduct product : tabProducts) {
            total = total.add(product.getTotalTax());
        }
        // The service fee tax is already in cents, so only the products' part can carry extra
        // digits into the final rounding.
        return total.add(getServiceFeeTax()).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * What the tab comes to: items, taxes, service fee and tips. Custom fees are not included;
     * getCustomFeesAmount gives them separately.
     */
    public BigDecimal getGrandTotal() {
        // Items, taxes and fee already have two places, so the final setScale only changes the
        // result when tips carry more digits; null tips count as zero.
        return getItemsTotal()
                .add(getTaxesTotal())
                .add(getServiceFee())
                .add(getTipsOrZero())
                .setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The cart's enabled custom fees applied to this tab's totals, by the same rules as
     * ShoppingCart.getCustomFeesAmount: a fee counts when it is enabled, not deleted, above zero
     * and applies to the cart's current tender. The given list is cleared and filled with the
     * applied fees. A tab that comes to nothing carries no fee.
     */
    public BigDecimal getCustomFeesAmount(List<AppliedCustomFee> appliedCustomFees) {
        // The list is emptied first even when no fee ends up applying, so afterwards it holds only
        // what this call applied.
        appliedCustomFees.clear();
        BigDecimal total = BigDecimal.ZERO;

        // Both the enabled fees and the isCustomFeesApplied check come from the cart singleton, so
        // the result follows the cart's current tender, not anything stored on the tab.
        ShoppingCart cart = ShoppingCart.getInstance();
        List<CustomFee> customFees = cart.getEnabledCustomFees();
        // A null list means no fees. A grand total of zero or less skips every fee, percentage and
        // fixed alike.
        if (customFees == null || getGrandTotal().compareTo(BigDecimal.ZERO) <= 0) {
            return total;
        }

        for (CustomFee customFee : customFees) {
            if (!Boolean.TRUE.equals(customFee.getEnabled()) || Boolean.TRUE.equals(customFee.getDeleted())
                    || customFee.getValue() == null || customFee.getValue().compareTo(BigDecimal.ZERO) <= 0
                    || !cart.isCustomFeesApplied(customFee)) {
                continue;
            }
            // A percentage fee is taken from the total named by appliesTo. With a null or unlisted
            // appliesTo, it adds nothing and is not recorded.
            if (customFee.getType() == CustomFeeType.PERCENTAGE) {
                BigDecimal appliesToTotal = null;
                if (customFee.getAppliesTo() != null) {
                    switch (customFee.getAppliesTo()) {
                        case SUBTOTAL:
                            appliesToTotal = getItemsTotal();
                            break;
                        case SUBTOTAL_WITH_TAX:
                            appliesToTotal = getItemsTotal().add(getTaxesTotal());
                            break;
                        case SUBTOTAL_WITH_TAX_AND_TIP:
                            appliesToTotal = getItemsTotal().add(getTaxesTotal()).add(getTipsOrZero());
                            break;
                    }
                }
                // Example: with items at 12.50 on SUBTOTAL and a 5 % fee, 12.50 × 5 / 100 = 0.625,
                // which HALF_DOWN rounds to 0.62 rather than 0.63.
                if (appliesToTotal != null) {
                    // HALF_DOWN, as the cart rounds percentage fees.
                    BigDecimal customFeeAmount = appliesToTotal.multiply(customFee.getValue())
                            .divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_DOWN);
                    total = total.add(customFeeAmount);
                    appliedCustomFees.add(new AppliedCustomFee(customFee, customFeeAmount));
                }
            } else if (customFee.getType() == CustomFeeType.FIXED_AMOUNT) {
                // A fixed fee is added at its full value, whatever the tab's size, once the grand
                // total is above zero.
                total = total.add(customFee.getValue());
                appliedCustomFees.add(new AppliedCustomFee(customFee, customFee.getValue()));
            }
        }
        return total;
    }

    /**
     * setTips accepts null, and every total reads tips through here, so a null counts as zero.
     */
    private BigDecimal getTipsOrZero() {
        return tips != null ? tips : BigDecimal.ZERO;
    }

    /**
     * Moves another tab's products onto this one, as when tabs are merged. They become new rows of
     * this tab (id 0), so saving them inserts them here.
     */
    public void addTabItemsToTab(List<TabProduct> products) {
        if (products == null) {
            return;
        }
        for (TabProduct product : products) {
            // The lines are the same objects the caller passed in. The caller's list is not
            // emptied, and its objects now carry id 0 and this tab's id.
            product.setId(0);
            // The tab's id is copied once, at the moment of the call, so the tab should already
            // have its final id.
            product.setTabId(getId());
            tabProducts.add(product);
        }
    }

    /**
     * Adds the cart's items to the tab as new products (id 0), to be inserted on save.
     */
    public void addCurrentShoppingCartItemsToTab(List<ShoppingCartItem> shoppingCartItems) {
        for (ShoppingCartItem item : shoppingCartItems) {
            // TabProduct(item) copies the cart line, so later changes to the cart items do not
            // reach the tab.
            TabProduct product = new TabProduct(item);
            product.setTabId(getId());
            tabProducts.add(product);
        }
    }

    /**
     * Applies the tab's own status to its products.
     */
    public void changeTabProductsStatus() {
        changeTabProductsStatus(status);
    }

    /**
     * A complimentary or spilled tab gives every product a 100 % discount of that kind, so the
     * products cost nothing. Other statuses leave the products as they are: walked and deleted
     * tabs are closed with a NO_PAYMENT_NEEDED payment at full price, and a discounted tab has
     * its discount added per product.
     */
    public void changeTabProductsStatus(TabStatus tabStatus) {
        DiscountType discountType;
        // Any other status returns before any product is touched.
        if (tabStatus == TabStatus.COMPLEMENTARY) {
            discountType = DiscountType.COMPLIMENTARY;
        } else if (tabStatus == TabStatus.SPILLED) {
            discountType = DiscountType.SPILLED;
        } else {
            return;
        }
        for (TabProduct product : tabProducts) {
            product.addDiscount(discountType, Constants.BIG_DECIMAL_HUNDRED);
        }
    }
}
