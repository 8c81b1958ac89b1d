/*
 * Checks the ShoppingCart singleton's money arithmetic on a menu that is stored and reloaded as
 * the app does it. It covers tax per rate, inclusive menus, the service fee, fixed tip, custom
 * products, coupons, bundle promotions, cash discount, round-up donation, gifts and custom fees.
 * openMenu saves a menu JSON with the given tax type and products, reloads it EAGER and
 * initializes the cart on it with the given custom fees; add looks products up in the reloaded
 * product map. The cart is shared across tests, so resetCart clears it and turns off the settings
 * tests switch on.
 */
package com.garbevia.bestring.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garbevia.bestring.daos.MenuDao;
import com.garbevia.bestring.enums.CustomFeeApplicationType;
import com.garbevia.bestring.enums.CustomFeeType;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.PromotionAmountType;
import com.garbevia.bestring.enums.TenderType;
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
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ShoppingCartTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every test gets the same instance, so anything left in it would leak into the next test
     * without resetCart.
     */
    private final ShoppingCart cart = ShoppingCart.getInstance();
    private Menu menu;

    @After
    public void resetCart() {
        cart.clear();
        // Initializing with a null menu and null fees detaches the cart from the last test's menu.
        cart.initialize(null, null);
        cart.setFixedTipEnabled(false);
    }

    private static String product(long id, String price, String displayPrice, double taxRate) {
        // productCatalogId is the id plus 10000, so it never equals a product id in these menus.
        return String.format(Locale.US, "{\"pageProductType\":\"PRODUCT\",\"product\":{\"id\":%d,\"productCatalogId\":%d,"
                + "\"price\":%s,\"displayPrice\":%s,\"taxRate\":%s}}", id, id + 10000, price, displayPrice, taxRate);
    }

    /** The menu as syncMenus stores the server's reply and MenuActivity reads it back, with the cart set up on it. */
    private void openMenu(String taxType, List<CustomFee> fees, String... products) {
        // Only the tax type, the products and the 7.5 % service fee tax rate change the results;
        // every product sits on one page.
        String json = "{\"id\":70,\"name\":\"Bar\",\"menuTaxType\":\"" + taxType + "\",\"currency\":\"USD\",\"serviceFeeTaxRate\":7.5,"
                + "\"categories\":[{\"id\":1,\"name\":\"All\",\"pages\":[{\"id\":2,\"name\":\"Main\",\"displayProducts\":["
                + String.join(",", products) + "]}]}]}";
        new MenuDao(context).save(new Gson().fromJson(json, Menu.class));
        Menu example = new Menu();
        example.setId(70);
        menu = new MenuDao(context, FetchType.EAGER).findOneByExample(example);
        // Set on the loaded menu only, before the cart is initialized on it; it is never saved.
        menu.setLocationId(5);
        cart.clear();
        cart.initialize(menu, fees);
    }

    private void add(long productId, int quantity) {
        cart.addProductItem(menu.getProductMap().get(productId), quantity);
    }

    private void addOne(long... productIds) {
        for (long productId : productIds) {
            add(productId, 1);
        }
    }

    private static void assertMoney(String expected, BigDecimal actual) {
        // compareTo ignores scale, so 4.27 and 4.270 match; on failure the message shows both
        // values.
        assertEquals(expected + " != " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }

    @Test
    public void exclusiveTaxIsRoundedOncePerRate() {
        // Two 1.05 lines at 8 % give 2.10 × 8 % = 0.168, rounded once to 0.17; rounding each line
        // (0.084 to 0.08) would give 0.16. The 0 % line adds no tax, so the total is 2.10 + 2.00 +
        // 0.17 = 4.27.
        openMenu("EXCLUSIVE", null, product(1, "1.05", "1.05", 8), product(2, "1.05", "1.05", 8), product(3, "2.00", "2.00", 0));
        addOne(1, 2, 3);
        assertMoney("0.17", cart.getTaxesTotal());
        assertMoney("4.27", cart.getOrderTotal());
    }

    @Test
    public void inclusiveMenuTakesTaxOutOfTheDisplayPrices() {
        // Display prices include 8 %: 10.80 and 5.40 split into 10.00 + 0.80 and 5.00 + 0.40. The
        // items total is therefore the net 15.00, and the order total is the display sum.
        openMenu("INCLUSIVE", null, product(1, "10.00", "10.80", 8), product(2, "5.00", "5.40", 8));
        addOne(1, 2);
        assertMoney("15.00", cart.getItemsTotal());
        assertMoney("1.20", cart.getTaxesTotal());
        assertMoney("16.20", cart.getOrderTotal());
    }

    @Test
    public void serviceFeeAndItsTaxJoinTheTotal() {
        openMenu("EXCLUSIVE", null, product(1, "12.50", "12.50", 0));
        add(1, 2);
        // Ten percent of 25.00 is a 2.50 fee. It is taxed at the menu's 7.5 % service fee rate
        // (0.1875, which rounds to 0.19) even though the product has no tax, giving 25.00 + 2.50 +
        // 0.19.
        cart.setServiceFeeRate(10);
        assertMoney("2.50", cart.getServiceFee());
        assertMoney("0.19", cart.getTaxesTotal());
        assertMoney("27.69", cart.getTotalWithoutTip());
    }

    @Test
    public void fixedTipIsTheLargerOfItsPercentageAndTheGratuity() {
        openMenu("EXCLUSIVE", null, product(1, "10.00", "10.00", 0));
        add(1, 4);
        cart.setFixedTipEnabled(true);
        // Eighteen percent of 40.00 is 7.20.
        cart.setFixedTipPercentage(18);
        assertMoney("7.20", cart.getTip());
        // A 10.00 gratuity beats 7.20, so the tip is 10.00 and the grand total is 50.00.
        cart.setGratuity(new BigDecimal("10.00"));
        assertMoney("50.00", cart.getGrandTotalWithTip());
        cart.setGratuity(new BigDecimal("2.00"));
        // Once the manager disables the fixed tip, the gratuity alone is the tip, even when it is
        // below the percentage.
        cart.setFixedTipDisabledByManager(true);
        assertMoney("2.00", cart.getTip());
    }

    @Test
    public void customProductEntriesAtDifferentPricesStayTwoLines() {
        // The replace marks the product CUSTOM by inserting productClass just before taxRate.
        openMenu("EXCLUSIVE", null, product(9, "0", "0", 0).replace("\"taxRate\"", "\"productClass\":\"CUSTOM\",\"taxRate\""));
        Gson gson = new Gson();
        for (String price : new String[]{"4.00", "6.50", "4.00"}) {
            // As CustomProductDialog hands it over: a copy of the menu's product at the typed price.
            String entered = gson.toJson(menu.getProductMap().get(9L)).replace("\"price\":0", "\"price\":" + price);
            cart.addProductItem(gson.fromJson(entered, DisplayProduct.class));
        }
        // Entries at an equal price merge into one line of two, and a different price opens a
        // separate line: 4.00 × 2 + 6.50 = 14.50.
        assertEquals(2, cart.getShoppingCartItems().size());
        assertMoney("14.50", cart.getItemsTotal());
    }

    private static Coupon coupon(String amount) {
        Coupon coupon = new Coupon();
        coupon.setId(900);
        coupon.setAmount(new BigDecimal(amount));
        return coupon;
    }

    @Test
    public void couponIsSpreadOverLinesByTheirShareAndRemovalRestoresPrices() {
        openMenu("EXCLUSIVE", null, product(1, "6.00", "6.00", 0), product(2, "4.00", "4.00", 0));
        add(1, 2);
        add(2, 2);
        // The 5.00 coupon is split by each line's share of the 20.00 total: the 12.00 line gets 60
        // %, 3.00, and the 8.00 line gets 40 %, 2.00.
        cart.applyCoupon(coupon("5.00"));
        assertMoney("3.00", cart.findShoppingCartItemByProductId(1).getDiscounts().get(0).getAmountRedeemed());
        assertMoney("2.00", cart.findShoppingCartItemByProductId(2).getDiscounts().get(0).getAmountRedeemed());
        assertMoney("15.00", cart.getItemsTotal());

        // Removing the coupon clears each line's discount and status, so the items total returns
        // to 20.00.
        cart.removeCoupon();
        assertNull(cart.getCoupon());
        for (ShoppingCartItem item : cart.getShoppingCartItems()) {
            assertEquals(ProductStatus.REGULAR_PRICE, item.getStatus());
            assertTrue(item.getDiscounts().isEmpty());
        }
        assertMoney("20.00", cart.getItemsTotal());
    }

    @Test
    public void couponRoundingRemainderLandsOnOneLineAndRedeemedAmountsAddUpToTheCoupon() {
        openMenu("EXCLUSIVE", null, product(1, "1.00", "1.00", 0), product(2, "1.00", "1.00", 0), product(3, "1.00", "1.00", 0));
        addOne(1, 2, 3);
        // A third of 1.00 is not a whole cent, so the remainder lands on one line. The loop checks
        // that each line's discount equals what its price lost, and that the three discounts add
        // up to exactly 1.00.
        cart.applyCoupon(coupon("1.00"));
        assertMoney("2.00", cart.getItemsTotal());
        BigDecimal redeemed = BigDecimal.ZERO;
        for (ShoppingCartItem item : cart.getShoppingCartItems()) {
            BigDecimal lineDiscount = item.getDiscounts().get(0).getAmountRedeemed();
            assertMoney(lineDiscount.toPlainString(), new BigDecimal("1.00").subtract(item.getTotalPrice()));
            redeemed = redeemed.add(lineDiscount);
        }
        assertMoney("1.00", redeemed);
    }

    @Test
    public void couponWorthTheEligibleTotalMakesTheLinesFree() {
        openMenu("EXCLUSIVE", null, product(1, "6.00", "6.00", 8));
        addOne(1);
        // The coupon is capped at the 6.00 eligible total, and with the line free its 8 % tax is
        // zero too, so the grand total is 0.00.
        cart.applyCoupon(coupon("10.00"));
        assertMoney("6.00", cart.getShoppingCartItems().get(0).getDiscounts().get(0).getAmountRedeemed());
        assertMoney("0.00", cart.getGrandTotalWithTip());
    }

    private static DisplayMultiProductDiscountPromotion bundle(PromotionAmountType type, String amount, double percentage) {
        MultiProductDiscountPromotion promotion = new MultiProductDiscountPromotion();
        promotion.setId(300);
        promotion.setAmountType(type);
        promotion.setAmount(new BigDecimal(amount));
        promotion.setPercentage(percentage);
        return new DisplayMultiProductDiscountPromotion(promotion);
    }

    @Test
    public void bundleAmountIsSharedByPriceAndAPercentageOnAnInclusiveMenuIsTakenBeforeTax() {
        openMenu("EXCLUSIVE", null, product(1, "6.00", "6.00", 0), product(2, "4.00", "4.00", 0));
        List<DisplayProduct> group = Arrays.asList(menu.getProductMap().get(1L), menu.getProductMap().get(2L));
        DisplayMultiProductDiscountPromotion threeOff = bundle(PromotionAmountType.FIXED_AMOUNT, "3.00", 0);
        // A fixed 3.00 off a 10.00 group becomes 30 % on every line: 6.00 becomes 4.20 and 4.00
        // becomes 2.80, 7.00 in all.
        cart.addMultiProductItem(group.get(0), group, threeOff, 1);
        cart.addMultiProductItem(group.get(1), group, threeOff, 1);
        assertMoney("30", cart.findShoppingCartItemByProductId(1).getDiscounts().get(0).getPercentage());
        assertMoney("7.00", cart.getItemsTotal());

        // Reopening clears the cart before the inclusive case.
        openMenu("INCLUSIVE", null, product(3, "10.00", "10.80", 8));
        DisplayProduct item = menu.getProductMap().get(3L);
        // On the inclusive menu, 20 % comes off the net 10.00 (from the 10.80 display price) to
        // give 8.00, and 8 % tax then adds 0.64.
        cart.addMultiProductItem(item, Collections.singletonList(item), bundle(PromotionAmountType.PERCENTAGE, "0", 20), 1);
        assertMoney("8.00", cart.getItemsTotal());
        assertMoney("8.64", cart.getOrderTotal());
    }

    @Test
    public void cashDiscountComesOffEachLineOnlyOnce() {
        openMenu("EXCLUSIVE", null, product(1, "6.00", "6.00", 8.25));
        menu.setTenderTypes(new TenderTypeOptions());
        menu.getTenderTypes().setCash(new CashTenderType());
        // The cash options are set on the same menu object the cart was initialized with, and the
        // cart picks up the 10 % without reinitializing.
        menu.getTenderTypes().getCash().setCashDiscountPercentage(10);
        add(1, 2);
        // These are preview totals: 12.00 less 10 % is 10.80, plus 8.25 % tax (0.891, rounded to
        // 0.89) gives 11.69. The lines themselves stay unchanged until applyCashDiscountToItems
        // runs.
        assertMoney("10.80", cart.getCashDiscountedItemsTotal());
        assertMoney("11.69", cart.getCashDiscountedGrandTotal());

        cart.applyCashDiscountToItems();
        // A second apply must not stack another 10 %, so the line keeps one discount and the total
        // stays at 10.80.
        cart.applyCashDiscountToItems();
        assertEquals(1, cart.getShoppingCartItems().get(0).getDiscounts().size());
        assertMoney("10.80", cart.getItemsTotal());
    }

    @Test
    public void roundUpDonationFillsTheTotalToTheNextDollar() {
        openMenu("EXCLUSIVE", null, product(1, "23.45", "23.45", 0));
        addOne(1);
        // 23.45 rounds up to 24.00, a 0.55 donation; the method reports this even while the
        // donation setting is off.
        assertMoney("0.55", cart.calculateRoundUpDonation(null, null));
        cart.setRoundUpDonationEnabled(true);
        assertMoney("24.00", cart.getTotalWithoutTip());
        // An extra 0.30 brings the base to 23.75, so only 0.25 is needed to reach 24.00.
        assertMoney("0.25", cart.calculateRoundUpDonation(null, new BigDecimal("0.30")));
        cart.setRoundUpDonationEnabled(false);
        assertMoney("23.45", cart.getTotalWithoutTip());
    }

    @Test
    public void withdrawnGiftLeavesThePaidLineOfTheSameProduct() {
        openMenu("EXCLUSIVE", null, product(1, "4.00", "4.00", 0));
        addOne(1);
        // The gift is the same product as the paid line, so removing gift 7 must take out only the
        // gift line.
        cart.addGiftWithPurchaseItem(menu.getProductMap().get(1L).getProduct(), 7);
        cart.removeGiftWithPurchaseItem(7);
        assertEquals(1, cart.getShoppingCartItems().size());
        assertEquals(ProductStatus.REGULAR_PRICE, cart.getShoppingCartItems().get(0).getStatus());
    }

    @Test
    public void customFeesFollowTheTenderAndSkipAnEmptyCart() {
        // Venue is 5 % of the subtotal and lists two tender codes, and Card is 0.75 fixed and
        // lists one. Old lists both codes but has its third flag set, and it never appears in any
        // total below.
        openMenu("EXCLUSIVE", Arrays.asList(
                new CustomFee(1, "Venue", CustomFeeType.PERCENTAGE, CustomFeeApplicationType.SUBTOTAL, new BigDecimal("5"), false, true, false, 3, "0,1"),
                new CustomFee(2, "Card", CustomFeeType.FIXED_AMOUNT, null, new BigDecimal("0.75"), false, true, false, 3, "1"),
                new CustomFee(3, "Old", CustomFeeType.FIXED_AMOUNT, null, new BigDecimal("9.99"), false, true, true, 3, "0,1")),
                product(1, "10.10", "10.10", 0));
        addOne(1);
        // No tender is chosen yet, so no fee applies.
        assertMoney("10.10", cart.getGrandTotalWithTipAndCustomFees());
        cart.setTenderType(TenderType.CASH);
        // Under cash only Venue applies: 5 % of 10.10 is 0.505, counted as 0.50, which gives
        // 10.60.
        assertMoney("10.60", cart.getGrandTotalWithTipAndCustomFees());
        cart.setTenderType(TenderType.CREDIT_SWIPE);
        List<AppliedCustomFee> applied = new ArrayList<>();
        // Under credit swipe Venue and Card both apply, 0.50 + 0.75 = 1.25; getCustomFeesAmount
        // also fills the passed list with one entry per applied fee.
        assertMoney("1.25", cart.getCustomFeesAmount(applied));
        assertEquals(2, applied.size());
        assertMoney("11.35", cart.getGrandTotalWithTipAndCustomFees());

        cart.getShoppingCartItems().clear();
        // With no lines, no fee is charged even though a tender is set.
        assertMoney("0.00", cart.getGrandTotalWithTipAndCustomFees());
    }
}
