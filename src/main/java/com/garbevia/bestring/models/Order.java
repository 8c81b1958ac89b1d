/*
 * Holds one order's identifiers, totals, line items, payments, fees and promotion data, and passes
 * part of it between Android components as a Parcelable. Line items come from one of three setters
 * that convert shopping cart items or tab products into OrderItem objects, and each setter
 * replaces the whole list. Remaining balances are worked out on demand from the stored grand total
 * minus every recorded payment. The parcel constructor must read values in exactly the order
 * writeToParcel writes them. Fields outside that sequence, such as orderId, items, tab, currency,
 * serviceFee and serviceFeeTax, come back as null, zero or their field initializer after a round
 * trip.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.garbevia.bestring.enums.DiningPreference;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.enums.OrderSource;
import com.garbevia.bestring.models.cashlessapp.ItemTokenPromotion;
import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class Order implements Parcelable {

    /**
     * Rebuilds each order through the parcel constructor; newArray only allocates an array whose
     * slots are all null.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
    private String orderId;
    private String orderNote;
    private long menuId;
    private MenuCurrency currency;
    private long userId;
    private String username;
    private boolean isTab;
    private long locationId;
    private long locationGroupId;
    private long timestamp;
    private long tabletId;
    private SendType sendType;
    private OrderTab tab;
    private BigDecimal subtotal;
    private int serviceFeeRate;
    private double serviceFeeTaxRate;
    /**
     * Marked transient, so Java serialization and Gson's default settings skip it, but
     * writeToParcel still writes it and the parcel constructor reads it back.
     */
    private transient BigDecimal orderTotal;
    private BigDecimal taxesTotal;
    private BigDecimal tip;
    private BigDecimal serviceFee;
    private BigDecimal serviceFeeTax;
    private BigDecimal surchargeTotal;
    private BigDecimal customFeeTotal;
    private boolean roundUpDonationEnabled;
    private BigDecimal roundUpDonationTotal;
    private BigDecimal grandTotalBeforeVariableCharges;
    /**
     * Unlike the other totals, it gets no default, so it stays null until setGrandTotal or the
     * parcel constructor assigns it; both remaining-balance methods start from this value.
     */
    private BigDecimal grandTotal;
    /**
     * Stored separately from items; nothing in this class keeps it equal to items.size().
     */
    private int itemsCounter;
    private OrderSource source;
    private String uniqueServingNumber;
    /**
     * Keeps NOT_SPECIFIED after unparceling as well, because the parcel does not carry it and
     * field initializers run before the parcel constructor body.
     */
    private DiningPreference diningPreference = DiningPreference.NOT_SPECIFIED;
    /**
     * Null until one of the three item setters runs; each of them builds a fresh list rather than
     * appending to the old one.
     */
    private ArrayList<OrderItem> items;
    /**
     * Starts empty, so both balance methods work before any payment is added; replaced wholesale
     * by setPayments or by the parcel constructor.
     */
    private ArrayList<OrderPayment> payments = new ArrayList<>();
    private OrderCoupon coupon;
    private ArrayList<AppliedCustomFee> customFees = new ArrayList<>();
    private String exoOrderId;
    private String appVersion = "6.1.59";

    private SponsorLoadedFundsPromotion sponsorLoadedFundsPromotion;
    private ItemTokenPromotion itemTokenPromotion;

    private long transactionStartTime;

    /**
     * Null when no gift-with-purchase promotion applies; in the parcel a null is written as
     * Long.MIN_VALUE, so a real id equal to Long.MIN_VALUE would read back as null.
     */
    @Nullable
    private Long gwpPromotionId;

    @Nullable
    private Long gwpGiftProductCatalogId;

    /**
     * Null is carried through the parcel as Integer.MIN_VALUE, so that value cannot itself be
     * stored and survive a round trip.
     */
    @Nullable
    private Integer gwpClerkResponse;

    /**
     * Sets every monetary total to zero except grandTotal, which stays null, and sets source to
     * NORMAL; items and coupon also remain null.
     */
    public Order() {
        this.subtotal = BigDecimal.ZERO;
        this.orderTotal = BigDecimal.ZERO;
        this.taxesTotal = BigDecimal.ZERO;
        this.tip = BigDecimal.ZERO;
        this.serviceFee = BigDecimal.ZERO;
        this.serviceFeeTax = BigDecimal.ZERO;
        this.customFeeTotal = BigDecimal.ZERO;
        this.surchargeTotal = BigDecimal.ZERO;
        this.roundUpDonationTotal = BigDecimal.ZERO;
        this.grandTotalBeforeVariableCharges = BigDecimal.ZERO;
        this.source = OrderSource.NORMAL;
        this.sponsorLoadedFundsPromotion = null;
        this.itemTokenPromotion = null;
        this.transactionStartTime = 0;
    }

    /**
     * Reads values in the same order writeToParcel writes them; changing either method without
     * mirroring the change in the other makes every later value come from the wrong position.
     * Field initializers have already run, so payments, customFees and appVersion are overwritten
     * here.
     */
    protected Order(Parcel in) {
        subtotal = (BigDecimal) in.readSerializable();
        taxesTotal = (BigDecimal) in.readSerializable();
        tip = (BigDecimal) in.readSerializable();
        customFeeTotal = (BigDecimal) in.readSerializable();
        surchargeTotal = (BigDecimal) in.readSerializable();
        roundUpDonationTotal = (BigDecimal) in.readSerializable();
        grandTotal = (BigDecimal) in.readSerializable();
        grandTotalBeforeVariableCharges = (BigDecimal) in.readSerializable();
        orderTotal = (BigDecimal) in.readSerializable();
        itemsCounter = in.readInt();
        // The class loader lets each list element be rebuilt as its stored type; the same happens
        // for customFees on the next line.
        payments = in.readArrayList(OrderPayment.class.getClassLoader());
        customFees = in.readArrayList(AppliedCustomFee.class.getClassLoader());
        appVersion = in.readString();
        // The source enum is restored through Java serialization, which works for any enum
        // constant.
        source = (OrderSource) in.readSerializable();
        sponsorLoadedFundsPromotion = in.readParcelable(SponsorLoadedFundsPromotion.class.getClassLoader());
        itemTokenPromotion = in.readParcelable(ItemTokenPromotion.class.getClassLoader());
        transactionStartTime = in.readLong();

        // Long.MIN_VALUE is the marker writeToParcel uses for a null id, since a primitive long
        // cannot carry null; for example, a written MIN_VALUE becomes null here and 42 becomes
        // 42L.
        long longValue = in.readLong();
        gwpPromotionId = longValue == Long.MIN_VALUE ? null : longValue;

        longValue = in.readLong();
        gwpGiftProductCatalogId = longValue == Long.MIN_VALUE ? null : longValue;

        // The same marker scheme as the ids above, using Integer.MIN_VALUE for a missing clerk
        // response.
        int intValue = in.readInt();
        gwpClerkResponse = intValue == Integer.MIN_VALUE ? null : intValue;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderNote() {
        return orderNote;
    }

    public void setOrderNote(String orderNote) {
        this.orderNote = orderNote;
    }

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public MenuCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(MenuCurrency currency) {
        this.currency = currency;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isTab() {
        return isTab;
    }

    public void setIsTab(boolean isTab) {
        this.isTab = isTab;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTabletId() {
        return tabletId;
    }

    public void setTabletId(long tabletId) {
        this.tabletId = tabletId;
    }

    public SendType getSendType() {
        return sendType;
    }

    public void setSendType(SendType sendType) {
        this.sendType = sendType;
    }

    public OrderTab getTab() {
        return tab;
    }

    public void setTab(OrderTab tab) {
        this.tab = tab;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public BigDecimal getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(BigDecimal orderTotal) {
        this.orderTotal = orderTotal;
    }

    public BigDecimal getTaxesTotal() {
        return taxesTotal;
    }

    public void setTaxesTotal(BigDecimal taxesTotal) {
        this.taxesTotal = taxesTotal;
    }

    public BigDecimal getCustomFeeTotal() {
        return customFeeTotal;
    }

    public void setCustomFeeTotal(BigDecimal customFeeTotal) {
        this.customFeeTotal = customFeeTotal;
    }

    public BigDecimal getTip() {
        return tip;
    }

    public void setTip(BigDecimal tip) {
        this.tip = tip;
    }

    public int getServiceFeeRate() {
        return serviceFeeRate;
    }

    public void setServiceFeeRate(int serviceFeeRate) {
        this.serviceFeeRate = serviceFeeRate;
    }

    public BigDecimal getServiceFee() {
        return serviceFee;
    }

    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }

    public double getServiceFeeTaxRate() {
        return serviceFeeTaxRate;
    }

    public void setServiceFeeTaxRate(double serviceFeeTaxRate) {
        this.serviceFeeTaxRate = serviceFeeTaxRate;
    }

    public BigDecimal getServiceFeeTax() {
        return serviceFeeTax;
    }

    public void setServiceFeeTax(BigDecimal serviceFeeTax) {
        this.serviceFeeTax = serviceFeeTax;
    }

    public BigDecimal getSurchargeTotal() {
        return surchargeTotal;
    }

    public void setSurchargeTotal(BigDecimal surchargeTotal) {
        this.surchargeTotal = surchargeTotal;
    }

    public boolean isRoundUpDonationEnabled() {
        return roundUpDonationEnabled;
    }

    public void setRoundUpDonationEnabled(boolean roundUpDonationEnabled) {
        this.roundUpDonationEnabled = roundUpDonationEnabled;
    }

    public BigDecimal getRoundUpDonationTotal() {
        return roundUpDonationTotal;
    }

    public void setRoundUpDonationTotal(BigDecimal roundUpDonationTotal) {
        this.roundUpDonationTotal = roundUpDonationTotal;
    }

    public BigDecimal getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(BigDecimal grandTotal) {
        this.grandTotal = grandTotal;
    }

    public BigDecimal getGrandTotalBeforeVariableCharges() {
        return grandTotalBeforeVariableCharges;
    }

    public void setGrandTotalBeforeVariableCharges(BigDecimal grandTotalBeforeVariableCharges) {
        this.grandTotalBeforeVariableCharges = grandTotalBeforeVariableCharges;
    }

    public int getItemsCounter() {
        return itemsCounter;
    }

    public void setItemsCounter(int itemsCounter) {
        this.itemsCounter = itemsCounter;
    }

    public OrderSource getSource() {
        return source;
    }

    public void setSource(OrderSource source) {
        this.source = source;
    }

    public String getUniqueServingNumber() {
        return uniqueServingNumber;
    }

    public void setUniqueServingNumber(String uniqueServingNumber) {
        this.uniqueServingNumber = uniqueServingNumber;
    }

    public DiningPreference getDiningPreference() {
        return diningPreference;
    }

    public void setDiningPreference(DiningPreference mDiningPreference) {
        this.diningPreference = mDiningPreference;
    }

    public ArrayList<OrderItem> getItems() {
        return items;
    }

    /**
     * Rebuilds items from the cart, calling the price and discount recalculation on each
     * caller-owned cart item before copying it into an OrderItem, so the recalculation acts on the
     * cart's own objects. An empty list gives an empty, non-null items list.
     */
    public void setItemsFromShoppingCart(List<ShoppingCartItem> shoppingCartItems) {
        items = new ArrayList<>();
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            shoppingCartItem.recalculateSubItemsPriceAndModifiersPriceAndDiscounts();
            OrderItem orderItem = new OrderItem(shoppingCartItem);
            items.add(orderItem);
        }
    }

    /**
     * Package-private variant that builds cash-discounted items: each cart item is cloned and the
     * discount is added to the clone, not to the cart's own item. It needs ShoppingCart's
     * singleton to hold a menu whose tender types include cash settings.
     */
    void setCashDiscountedItemsFromShoppingCart(List<ShoppingCartItem> shoppingCartItems) {
        items = new ArrayList<>();
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            ShoppingCartItem shoppingCartItemCopy = shoppingCartItem.clone();
            // Only a total above zero gets the CASH_DISCOUNTED discount; a free or negative-priced
            // item is converted unchanged.
            if (shoppingCartItemCopy.getTotalPrice().compareTo(BigDecimal.ZERO) > 0) {
                shoppingCartItemCopy.addDiscount(DiscountType.CASH_DISCOUNTED, BigDecimal.valueOf(ShoppingCart.getInstance().getMenu().getTenderTypes().getCash().getCashDiscountPercentage()));
            }
            OrderItem orderItem = new OrderItem(shoppingCartItemCopy);
            items.add(orderItem);
        }
    }

    /**
     * Converts each tab product straight into an OrderItem, replacing any existing items; unlike
     * the cart path, it runs no recalculation first.
     */
    public void setItemsFromTab(List<TabProduct> tab) {
        items = new ArrayList<>();
        for (TabProduct product : tab) {
            OrderItem orderItem = new OrderItem(product);
            items.add(orderItem);
        }

    }

    public ArrayList<OrderPayment> getPayments() {
        return payments;
    }

    public void setPayments(ArrayList<OrderPayment> payments) {
        this.payments = payments;
    }

    public ArrayList<AppliedCustomFee> getCustomFees() {
        return customFees;
    }

    public void setCustomFees(ArrayList<AppliedCustomFee> customFees) {
        this.customFees = customFees;
    }

    public OrderCoupon getCoupon() {
        return coupon;
    }

    public void setCoupon(OrderCoupon coupon) {
        this.coupon = coupon;
    }

    public String getExoOrderId() {
        return exoOrderId;
    }

    public void setExoOrderId(String exoOrderId) {
        this.exoOrderId = exoOrderId;
    }

    /**
     * Subtracts each payment amount from grandTotal and rounds to two decimals with HALF_UP. For
     * example, a grand total of 25.005 with payments of 10.00 and 5.00 leaves 10.005, which is
     * reported as 10.01. The result is negative when payments exceed the total, and grandTotal
     * must be set before calling.
     */
    public BigDecimal getRemainingBalance() {
        BigDecimal remainingBalance = getGrandTotal();
        for (OrderPayment payment : payments) {
            remainingBalance = remainingBalance.subtract(payment.getAmount());
        }

        return remainingBalance.setScale(2, RoundingMode.HALF_UP);
    }


    public SponsorLoadedFundsPromotion getSponsorLoadedFundsPromotion() {
        return sponsorLoadedFundsPromotion;
    }

    public void setSponsorLoadedFundsPromotion(SponsorLoadedFundsPromotion sponsorLoadedFundsPromotion) {
        this.sponsorLoadedFundsPromotion = sponsorLoadedFundsPromotion;
    }

    public ItemTokenPromotion getItemTokenPromotion() {
        return itemTokenPromotion;
    }

    public void setItemTokenPromotion(ItemTokenPromotion itemTokenPromotion) {
        this.itemTokenPromotion = itemTokenPromotion;
    }

    /**
     * Works like getRemainingBalance but also subtracts tip before rounding. For example, a grand
     * total of 30.00, a tip of 5.00 and one payment of 10.00 leave 15.00. tip must be non-null;
     * the default constructor sets it to zero.
     */
    public BigDecimal getRemainingBalanceWithoutTip() {
        BigDecimal remainingBalance = getGrandTotal();
        for (OrderPayment payment : payments) {
            remainingBalance = remainingBalance.subtract(payment.getAmount());
        }
        return remainingBalance.subtract(tip).setScale(2, RoundingMode.HALF_UP);
    }

    public long getTransactionStartTime() {
        return transactionStartTime;
    }

    public void setTransactionStartTime(long transactionStartTime) {
        this.transactionStartTime = transactionStartTime;
    }
    /**
     * Writes only this subset of fields, in the order the parcel constructor reads them. The
     * BigDecimal totals and the source enum go through Java serialization, the payment and fee
     * lists through writeList, and the two promotions as nested Parcelables.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(subtotal);
        dest.writeSerializable(taxesTotal);
        dest.writeSerializable(tip);
        dest.writeSerializable(customFeeTotal);
        dest.writeSerializable(surchargeTotal);
        dest.writeSerializable(roundUpDonationTotal);
        dest.writeSerializable(grandTotal);
        dest.writeSerializable(grandTotalBeforeVariableCharges);
        dest.writeSerializable(orderTotal);
        dest.writeInt(itemsCounter);
        dest.writeList(payments);
        dest.writeList(customFees);
        dest.writeString(appVersion);
        dest.writeSerializable(source);
        dest.writeParcelable(sponsorLoadedFundsPromotion,flags);
        dest.writeParcelable(itemTokenPromotion,flags);
        dest.writeLong(transactionStartTime);

        // A nullable boxed value cannot be written as a primitive, so null is replaced by the
        // MIN_VALUE marker that the parcel constructor turns back into null.
        dest.writeLong(gwpPromotionId == null ? Long.MIN_VALUE : gwpPromotionId);
        dest.writeLong(gwpGiftProductCatalogId == null ? Long.MIN_VALUE : gwpGiftProductCatalogId);
        dest.writeInt(gwpClerkResponse == null ? Integer.MIN_VALUE : gwpClerkResponse);
    }

    @Nullable
    public Long getGwpPromotionId() {
        return gwpPromotionId;
    }

    public void setGwpPromotionId(@Nullable Long gwpPromotionId) {
        this.gwpPromotionId = gwpPromotionId;
    }

    @Nullable
    public Long getGwpGiftProductCatalogId() {
        return gwpGiftProductCatalogId;
    }

    public void setGwpGiftProductCatalogId(@Nullable Long gwpGiftProductCatalogId) {
        this.gwpGiftProductCatalogId = gwpGiftProductCatalogId;
    }

    @Nullable
    public Integer getGwpClerkResponse() {
        return gwpClerkResponse;
    }

    public void setGwpClerkResponse(@Nullable Integer gwpClerkResponse) {
        this.gwpClerkResponse = gwpClerkResponse;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Through the SerializedName values, Gson writes and reads these constants as the strings "0",
     * "1" and "2" instead of their names, so renaming a constant leaves the JSON unchanged but
     * changing an annotation value does not.
     */
    public enum SendType {
        @SerializedName("0")
        REAL_TIME,
        @SerializedName("1")
        BATCHED,
        @SerializedName("2")
        STORE_ONLY
    }

}
