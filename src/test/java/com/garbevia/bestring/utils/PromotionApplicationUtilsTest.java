/*
 * Checks PromotionApplicationUtils against the shared ShoppingCart singleton. It covers
 * single-promotion discounts, the sponsor payment built from a stored sponsor, promotion ranking,
 * the spend that counts toward a promotion, and how several promotions split the cart. Helpers
 * build products and promotions, and the cart is cleared after each test so lines don't leak into
 * the next.
 */
package com.garbevia.bestring.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.garbevia.bestring.daos.PromotionDao;
import com.garbevia.bestring.enums.PromotionAmountType;
import com.garbevia.bestring.enums.PromotionApplicationType;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.OrderPaymentSponsorLoadedFunds;
import com.garbevia.bestring.models.Promotion;
import com.garbevia.bestring.models.PromotionApplication;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PromotionApplicationUtilsTest {
    private final ShoppingCart cart = ShoppingCart.getInstance();

    @After
    public void resetCart() {
        cart.clear();
    }

    /**
     * Parses a page entry whose product id is the catalog id minus 100 and whose price and display
     * price are the same given string.
     */
    private static DisplayProduct displayProduct(long catalogId, String price, double taxRate) {
        return new Gson().fromJson(String.format(Locale.US, "{\"pageProductType\":\"PRODUCT\",\"product\":{\"id\":%d,"
                + "\"productCatalogId\":%d,\"price\":%s,\"displayPrice\":%s,\"taxRate\":%s}}", catalogId - 100, catalogId, price, price, taxRate), DisplayProduct.class);
    }

    /**
     * Builds a sponsor-loaded-funds promotion from the given fields; the trailing catalog ids
     * become its product catalog list, which is empty when none are passed.
     */
    private static SponsorLoadedFundsPromotion promotion(long id, PromotionAmountType type, String amount, double percentage,
                                                         String minimumSpent, PromotionApplicationType appliesTo, Long... catalogIds) {
        SponsorLoadedFundsPromotion promotion = new SponsorLoadedFundsPromotion();
        promotion.setId(id);
        promotion.setAmountType(type);
        promotion.setAmount(new BigDecimal(amount));
        promotion.setPercentage(percentage);
        promotion.setMinimumSpentTotal(new BigDecimal(minimumSpent));
        promotion.setAppliesTo(appliesTo);
        promotion.setProductCatalogIds(Arrays.asList(catalogIds));
        return promotion;
    }

    @Test
    public void percentageDiscountIsRoundedToCentsAndFixedOnesIgnoreTheBase() {
        // 15% of 19.99 is 2.9985, expected as 3.00; the fixed 10.00 is expected in full although
        // the base is only 2.00.
        assertEquals(new BigDecimal("3.00"), PromotionApplicationUtils.calculateDiscount(
                promotion(1, PromotionAmountType.PERCENTAGE, "0", 15, "0", PromotionApplicationType.SUBTOTAL), new BigDecimal("19.99")));
        assertEquals(new BigDecimal("10.00"), PromotionApplicationUtils.calculateDiscount(
                promotion(2, PromotionAmountType.FIXED_AMOUNT, "10.00", 0, "0", PromotionApplicationType.SUBTOTAL), new BigDecimal("2.00")));
    }

    @Test
    public void sponsorPaymentIsCappedAtTheBalanceDueAndNamedAfterTheStoredSponsor() {
        Context context = RuntimeEnvironment.getApplication();
        // Stores location group 3 in the app's preferences and saves sponsor 55 in that group; the
        // expected sponsor name Brewery exists only in this saved record.
        context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit()
                .putLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 3).commit();
        Promotion sponsor = new Promotion();
        sponsor.setId(55);
        sponsor.setName("Brewery");
        sponsor.setLocationGroupId(3);
        new PromotionDao(context).save(sponsor);
        OrderPaymentSponsorLoadedFunds payment = PromotionApplicationUtils.createPromotionPayment(context,
                promotion(55, PromotionAmountType.FIXED_AMOUNT, "10.00", 0, "0", PromotionApplicationType.SUBTOTAL),
                new HashMap<>(), new BigDecimal("20.00"), new BigDecimal("6.50"), null);
        // The promotion offers a fixed 10.00 but the payment is expected at the 6.50 balance due,
        // for both amount and amount before tip, so no tip is included.
        assertEquals(TenderType.SPONSOR_LOADED_FUNDS, payment.getType());
        assertEquals(new BigDecimal("6.50"), payment.getAmount());
        assertEquals(new BigDecimal("6.50"), payment.getAmountBeforeTip());
        assertEquals(55, payment.getSponsorLoadedFundsInformation().getSponsorId());
        assertEquals("Brewery", payment.getSponsorLoadedFundsInformation().getSponsorName());
    }

    @Test
    public void promotionsAreRankedByWhatTheSponsorPays() {
        SponsorLoadedFundsPromotion twentyPercent = promotion(1, PromotionAmountType.PERCENTAGE, "0", 20, "0", PromotionApplicationType.SUBTOTAL);
        SponsorLoadedFundsPromotion eight = promotion(2, PromotionAmountType.FIXED_AMOUNT, "8.00", 0, "0", PromotionApplicationType.SUBTOTAL);
        SponsorLoadedFundsPromotion halfWithoutSpend = promotion(3, PromotionAmountType.PERCENTAGE, "12.00", 50, "0", PromotionApplicationType.SUBTOTAL);
        // The only spend entry is keyed by promotion id 1, so twentyPercent is worth 20% of 50.00
        // = 10.00, ahead of the fixed 8.00. The 50% promotion has no spend entry yet is expected
        // first.
        List<SponsorLoadedFundsPromotion> sorted = PromotionApplicationUtils.sortSLFPromotionsByAmountDesc(
                new ArrayList<>(Arrays.asList(eight, twentyPercent, halfWithoutSpend)), Collections.singletonMap(1L, new BigDecimal("50.00")));
        assertEquals(Arrays.asList(halfWithoutSpend, twentyPercent, eight), sorted);
    }

    @Test
    public void spendCountsRegularPricedLinesOfTheCatalogWithTaxUnlessOnSubtotal() {
        DisplayProduct lager = displayProduct(101, "5.00", 10);
        cart.addProductItem(lager, 2);
        cart.addProductItem(displayProduct(102, "3.00", 10), 1);
        // This gift-with-purchase line reuses the lager product but must not count as spend.
        cart.addGiftWithPurchaseItem(lager.getProduct(), 77);
        List<Long> catalogIds = Collections.singletonList(101L);
        // Only the regular 101 line of quantity 2 counts: 2 × 5.00 = 10.00 on SUBTOTAL, and 11.00
        // with 10% tax on SUBTOTAL_WITH_TAX. The 102 line is outside the catalog list. compareTo
        // is used because BigDecimal.equals also compares scale.
        assertEquals(0, new BigDecimal("10.00").compareTo(PromotionApplicationUtils.getTotalSpentInCartThatMeetProductCatalogIds(catalogIds,
                promotion(1, PromotionAmountType.FIXED_AMOUNT, "1", 0, "0", PromotionApplicationType.SUBTOTAL))));
        assertEquals(0, new BigDecimal("11.00").compareTo(PromotionApplicationUtils.getTotalSpentInCartThatMeetProductCatalogIds(catalogIds,
                promotion(1, PromotionAmountType.FIXED_AMOUNT, "1", 0, "0", PromotionApplicationType.SUBTOTAL_WITH_TAX))));
    }

    @Test
    public void laterPromotionsTakeTheirBestCombinationFromWhatEarlierOnesLeft() {
        cart.addProductItem(displayProduct(101, "5.00", 0), 3);
        cart.addProductItem(displayProduct(102, "6.00", 0), 1);
        Map<Long, Integer> available = new HashMap<>();
        Map<Long, BigDecimal> prices = new HashMap<>();
        Map<Long, ShoppingCartItem> items = new HashMap<>();
        // Builds the quantity, price and item maps, each keyed by catalog id, that the method
        // takes from the cart's lines.
        for (ShoppingCartItem item : cart.getShoppingCartItems()) {
            available.put(item.getProduct().getProductCatalogId(), item.getQuantity());
            prices.put(item.getProduct().getProductCatalogId(), item.getProduct().getDisplayPrice());
            items.put(item.getProduct().getProductCatalogId(), item);
        }
        SponsorLoadedFundsPromotion tenPercent = promotion(1, PromotionAmountType.PERCENTAGE, "0", 10, "10.00", PromotionApplicationType.SUBTOTAL, 101L);
        SponsorLoadedFundsPromotion fourOff = promotion(2, PromotionAmountType.FIXED_AMOUNT, "4.00", 0, "5.00", PromotionApplicationType.SUBTOTAL, 101L, 102L);
        List<PromotionApplication> applied = PromotionApplicationUtils.calculateBestPromotionCombination(
                Arrays.asList(tenPercent, fourOff), available, prices, items);
        // Ten percent needs 10.00 spent on 101 and takes all three units (15.00), a 1.50 discount.
        // The 4.00 promotion then meets its 5.00 minimum from what is left, the single 102 at
        // 6.00.
        assertEquals(2, applied.size());
        assertEquals(Integer.valueOf(3), applied.get(0).getAppliedQuantities().get(101L));
        assertEquals(new BigDecimal("1.50"), applied.get(0).getDiscountAmount());
        assertEquals(Integer.valueOf(1), applied.get(1).getAppliedQuantities().get(102L));
        assertEquals(0, new BigDecimal("6.00").compareTo(applied.get(1).getTotalSpent()));
        // The caller's available map still reads 3 for 101 afterwards, so the units the first
        // promotion used are not written back into it.
        assertEquals(Integer.valueOf(3), available.get(101L));
    }
}
