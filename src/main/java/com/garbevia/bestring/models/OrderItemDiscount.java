/*
 * Value object for one line discount, plus the text helpers that order and cart lines use.
 * OrderItem takes its own copy of each through copy, and sameDiscountAs compares two discounts
 * while ignoring amounts. describe turns a list into a newline-separated block, picking a label
 * resource per type through getLabelResourceId and formatting the redeemed amount in the cart's
 * currency, so it needs a Context and the ShoppingCart singleton.
 */
package com.garbevia.bestring.models;

import android.content.Context;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.math.BigDecimal;
import java.util.List;

/**
 * One discount on a cart line or order line. Discounts apply in sequence, each to the price the
 * previous ones left. amountRedeemed is what the discount took off this line; amount is the same
 * except for coupons, where it is the coupon's full amount shared over several lines.
 */
public class OrderItemDiscount {
    private DiscountType type;
    /**
     * Percent of the line price before this discount, e.g. 25 for a quarter off.
     */
    private BigDecimal percentage = BigDecimal.ZERO;
    /**
     * The amounts start at zero rather than null, though the setters accept null, which describe
     * tolerates.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal amountRedeemed = BigDecimal.ZERO;
    /**
     * 1-based position of the discount on its line.
     */
    private int sequence;
    /**
     * Promotion or coupon that gave the discount; 0 for discounts that come from no promotion.
     */
    private long appliedPromotionId;
    /**
     * For item token discounts: the token spent and the cashless tag it was on.
     */
    private Long appliedCashlessTagPromotionId;
    private Long appliedWristbandId;

    public DiscountType getType() {
        return type;
    }

    public void setType(DiscountType type) {
        this.type = type;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountRedeemed() {
        return amountRedeemed;
    }

    public void setAmountRedeemed(BigDecimal amountRedeemed) {
        this.amountRedeemed = amountRedeemed;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * Sequence decides the order of application: on a 10.00 line, 25 percent at 1 takes 2.50, and
     * a 2.00 coupon at 2 then leaves 5.50.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public long getAppliedPromotionId() {
        return appliedPromotionId;
    }

    /**
     * Zero means no promotion, which in sameDiscountAs also matches every other promotion-less
     * discount of the same type.
     */
    public void setAppliedPromotionId(long appliedPromotionId) {
        this.appliedPromotionId = appliedPromotionId;
    }

    public Long getAppliedCashlessTagPromotionId() {
        return appliedCashlessTagPromotionId;
    }

    public void setAppliedCashlessTagPromotionId(Long appliedCashlessTagPromotionId) {
        this.appliedCashlessTagPromotionId = appliedCashlessTagPromotionId;
    }

    public Long getAppliedWristbandId() {
        return appliedWristbandId;
    }

    public void setAppliedWristbandId(Long appliedWristbandId) {
        this.appliedWristbandId = appliedWristbandId;
    }

    /**
     * Field-by-field copy; BigDecimal and Long values cannot change, so sharing them still leaves
     * the copy independent of the original.
     */
    OrderItemDiscount copy() {
        OrderItemDiscount copy = new OrderItemDiscount();
        copy.type = type;
        copy.percentage = percentage;
        copy.amount = amount;
        copy.amountRedeemed = amountRedeemed;
        copy.sequence = sequence;
        copy.appliedPromotionId = appliedPromotionId;
        copy.appliedCashlessTagPromotionId = appliedCashlessTagPromotionId;
        copy.appliedWristbandId = appliedWristbandId;
        return copy;
    }

    /**
     * Discounts of the same kind from the same promotion at the same percentage; amounts are left
     * out because they follow the line's quantity.
     */
    boolean sameDiscountAs(OrderItemDiscount other) {
        // Percentages are compared with compareTo, so 25 and 25.00 match although equals would
        // tell them apart; two null percentages also match.
        return type == other.type
                && appliedPromotionId == other.appliedPromotionId
                && (percentage == null ? other.percentage == null
                : other.percentage != null && percentage.compareTo(other.percentage) == 0);
    }

    /**
     * One line per discount, e.g. "Coupon: -$2.00". Cash discounts take cashDiscountName when one
     * is given, so a location group's own wording is shown.
     */
    static String describe(Context context, List<OrderItemDiscount> discounts, String cashDiscountName) {
        StringBuilder text = new StringBuilder();
        for (OrderItemDiscount discount : discounts) {
            String label;
            // A custom cash name wins only for CASH_DISCOUNTED and only when it is not empty;
            // every other type uses its resource label.
            if (discount.getType() == DiscountType.CASH_DISCOUNTED && cashDiscountName != null && !cashDiscountName.isEmpty()) {
                label = cashDiscountName;
            } else {
                label = context.getString(getLabelResourceId(discount.getType()));
            }
            // Shows the redeemed amount, falling back to amount when it is null and to zero when
            // both are, so a coupon line shows its own share rather than the full coupon.
            BigDecimal redeemed = discount.getAmountRedeemed() != null ? discount.getAmountRedeemed() : discount.getAmount();
            // A newline goes before every entry but the first, so there is no trailing newline; an
            // empty list gives an empty string.
            if (text.length() > 0) {
                text.append("\n");
            }
            // The resource string receives the label and the formatted amount as its two format
            // arguments.
            text.append(context.getString(R.string.cart_discount_line, label,
                    DisplayPriceFormatter.format(redeemed == null ? BigDecimal.ZERO : redeemed, ShoppingCart.getInstance().getShoppingCartCurrency())));
        }
        return text.toString();
    }

    private static int getLabelResourceId(DiscountType type) {
        // A null type would throw in the switch, so it takes the generic label first.
        if (type == null) {
            return R.string.cart_discount_label_other;
        }
        switch (type) {
            case BUNDLE_DISCOUNTED:
                return R.string.cart_discount_label_bundle;
            case CASH_DISCOUNTED:
                return R.string.cart_discount_label_cash;
            case COMPLIMENTARY:
                return R.string.cart_discount_label_complimentary;
            case COUPON_DISCOUNTED:
                return R.string.cart_discount_label_coupon;
            case EMPLOYEE_DISCOUNTED:
                return R.string.cart_discount_label_employee;
            case GIFT_WITH_PURCHASE_DISCOUNTED:
                return R.string.cart_discount_label_gift_with_purchase;
            case SFT_DISCOUNTED:
                return R.string.cart_discount_label_sft;
            case SPILLED:
                return R.string.cart_discount_label_spilled;
            case TAB_DISCOUNTED:
                return R.string.cart_discount_label_tab;
            case TOKEN_DISCOUNTED:
                return R.string.cart_discount_label_token;
            // Any other DiscountType value also falls under the generic label.
            default:
                return R.string.cart_discount_label_other;
        }
    }
}
