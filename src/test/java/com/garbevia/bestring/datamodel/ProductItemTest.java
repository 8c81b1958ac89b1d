/*
 * Covers how a ProductItem parses its XML fragment and prices itself in each state: a regular
 * sale, the give-away states, employee and tab discounts, an XML round trip and lenient State
 * parsing. Every item is built from the same Lager fragment at a chosen regular price, with a 15 %
 * employee discount passed in.
 */
package com.garbevia.bestring.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProductItemTest {

    /** An item as a product file lists it, with the file's 15 % employee discount. */
    private static ProductItem lager(String price) {
        return new ProductItem("<Description>House Lager</Description><SKU>101</SKU><RegularPrice>" + price
                + "</RegularPrice><TaxRate>8.25</TaxRate>", 15.0);
    }

    @Test
    public void productFileItemSellsAtItsRegularPriceAndNeedsSku() {
        ProductItem item = lager("5.00");

        assertEquals(5.0, item.getSalePrice(), 0);
        assertEquals("REGULAR", item.getStateString());
        // A fragment with no SKU element fails with NumberFormatException, so the SKU is parsed as
        // a number and has no default.
        assertThrows(NumberFormatException.class,
                () -> new ProductItem("<Description>No SKU</Description><RegularPrice>1.00</RegularPrice>", 15.0));
    }

    @Test
    public void giveAwayStatesSellForNothingAndKeepTheRegularPrice() {
        ProductItem comped = lager("5.00");
        comped.Comp();
        ProductItem spilled = lager("5.00");
        spilled.Spill();
        ProductItem voided = lager("5.00");
        voided.Void();

        assertEquals(Arrays.asList("COMP", "SPILL", "VOID"),
                Arrays.asList(comped.getStateString(), spilled.getStateString(), voided.getStateString()));
        for (ProductItem item : Arrays.asList(comped, spilled, voided)) {
            assertEquals(0.0, item.getSalePrice(), 0);
            assertEquals(5.0, item.getRegularPrice(), 0);
        }
    }

    @Test
    public void discountsComeOffTheRegularPriceRoundedToTheCent() {
        // Discounts come off the regular price whatever the prior state: the comped 3.33 item,
        // selling at 0, becomes 3.33 × 0.85 = 2.8305, rounded to 2.83.
        ProductItem employee = lager("3.33");
        employee.Comp();
        employee.Discount();
        ProductItem tab = lager("3.99");
        // The percentage is set on the item before tabDiscount reads it; 12.5 % off 3.99 is
        // 3.49125, rounded to 3.49.
        tab.setTabDiscountPercentage(12.5f);
        tab.tabDiscount();

        assertEquals(2.83, employee.getSalePrice(), 0);
        assertEquals("EMPLOYEE DISCOUNT", employee.getStateString());
        assertEquals(3.49, tab.getSalePrice(), 0);
        assertEquals("TAB DISCOUNT", tab.getStateString());
    }

    @Test
    public void xmlKeepsStateAndPrices() {
        ProductItem item = lager("5.00");
        item.Discount();

        // The one-argument constructor reads the item's own XML, and equals against the discounted
        // original shows that state and prices survive toXMLString.
        ProductItem back = new ProductItem(item.toXMLString());

        assertTrue(back.equals(item));
        assertEquals(8.25, back.getTaxRate(), 0);
    }

    @Test
    public void stateIsReadByNameInAnyCaseOrByNumberElseRegular() {
        // The fragment ends with an open State tag, which each case closes with its own value.
        String item = "<Description>House Lager</Description><SKU>101</SKU><RegularPrice>5.00</RegularPrice><State>";

        // State names match in any case, a number selects a state (2 gives SPILL), and an unknown
        // name falls back to REGULAR rather than failing.
        assertEquals("VOID", new ProductItem(item + "void</State>").getStateString());
        assertEquals("SPILL", new ProductItem(item + "2</State>").getStateString());
        assertEquals("REGULAR", new ProductItem(item + "SOLD</State>").getStateString());
    }
}
