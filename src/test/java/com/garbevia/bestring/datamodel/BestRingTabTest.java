/*
 * Checks BestRingTab's tax and total arithmetic. Items are added as parsed ProductItems, then
 * tab-level actions (discount, comp, merge) change them, and the tab's taxes and totals are read
 * back. Each test gets a fresh tab, built after the shared LoginInfo client name is set.
 */
package com.garbevia.bestring.datamodel;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BestRingTabTest {

    private BestRingTab tab;

    /** A product as the product file lists it, at 8.25 % tax. */
    private static ProductItem lager() {
        return new ProductItem("<Description>House Lager</Description><SKU>101</SKU><RegularPrice>5.00"
                + "</RegularPrice><TaxRate>8.25</TaxRate>", 0.0);
    }

    @Before
    public void setUp() {
        LoginInfo.getInstance().setClientName("Main Bar");
        tab = new BestRingTab(RuntimeEnvironment.getApplication(), "Table 4", true, true);
    }

    @Test
    public void discountingATabTaxesEveryUnit() {
        tab.addItem(lager());
        tab.addItem(lager());

        // Ten percent comes off each 5.00 regular price, and tax is taken on each discounted unit,
        // so the total is 9.00 plus 0.7425 of tax.
        tab.discountTab(10);

        // two at 4.50, each taxed 0.37125
        assertEquals(0.7425, tab.getTaxes(), 1e-9);
        assertEquals(9.7425, tab.getTotal(), 1e-9);
    }

    @Test
    public void compingTheOnlyItemKeepsItOnTheTab() {
        ProductItem lager = lager();
        tab.addItem(lager);
        // as ItemModificationDialog comps it: the item out, its comped copy in
        ProductItem comped = lager.copy();
        comped.Comp();
        // The original is removed before the comped copy goes in, so the count stays at one and
        // the copy is found as its own line.
        tab.removeItem(lager);
        tab.addItem(comped);

        assertEquals(1, tab.getNumberOfItems());
        assertEquals(1, tab.getItemCount(comped));
    }

    @Test
    public void mergedRowTotalTaxesEveryUnit() {
        tab.addItem(lager());
        BestRingTab other = new BestRingTab(RuntimeEnvironment.getApplication(), "Table 5", true, true);
        other.addItem(lager());
        other.addItem(lager());

        tab.addTab(other);

        // row 0 is the tax row; three at 5.00, each taxed 0.4125
        assertEquals(16.2375, tab.getItems().get(1).getTotal(), 1e-9);
    }
}
