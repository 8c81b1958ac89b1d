/*
 * Robolectric tests for BestRingTransaction. Each test builds a transaction the way a screen does
 * and checks its totals, or writes it with toXMLString and reads it back through the
 * FULL_TRANSACTION constructor, comparing field by field. The first test relies on the shared
 * ShoppingCart singleton and the second on the shared LoginInfo singleton, so state set here can
 * reach other tests in the same run.
 */
package com.garbevia.bestring.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.DeviceInfo;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ShoppingCart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BestRingTransactionTest {

    @Test
    public void fullTransactionComesBackFromItsXml() throws Exception {
        ShoppingCart cart = ShoppingCart.getInstance();
        // ShoppingCart is a singleton, so it is emptied first; otherwise items left by another
        // test would change the item count and the totals.
        cart.emptyCart();
        ProductItem lager = new ProductItem("<Description>House Lager</Description><SKU>101</SKU>"
                + "<RegularPrice>5.00</RegularPrice><TaxRate>8.25</TaxRate>", 15.0);
        // Each lager is added as its own copy, so the cart holds two separate item objects and the
        // round trip must keep both.
        cart.addToCart(lager.copy());
        cart.addToCart(lager.copy());
        cart.addToCart(new ProductItem("<Description>Tip</Description><SKU>900</SKU><ItemType>Tip</ItemType>"
                + "<RegularPrice>2.00</RegularPrice>", 15.0));
        cart.getItemSummaries(); // the payment screen lists the cart, which adds its tax row

        // as the payment screen builds a card sale
        BestRingTransaction brt = new BestRingTransaction();
        brt.setClientCode("0042");
        brt.setClientName("Main Bar");
        brt.setEventName("Summer Fest");
        brt.setClerkID("17");
        brt.setEpd(new EncryptedPaymentData("4111111111111111", "ANN LEE", "07", "30"));
        brt.setCash(false);
        brt.setRFIDTag("04A1B2");
        brt.setRfidPin("2468");
        brt.setReceiptAddress("ann@example.com");
        brt.setEmployeeDiscountPercentage(15.0);
        // The tax is read only after getItemSummaries has run, so it includes the tax row that
        // call adds.
        brt.setTax(cart.getTotalTax());
        brt.addItems(cart.getItems());
        DeviceInfo devInfo = new DeviceInfo(RuntimeEnvironment.getApplication());
        brt.setDeviceInfo(devInfo);
        brt.setOrderID("17-0001");
        brt.setTransactionID("0042-" + devInfo.getSerialNumber() + "-" + brt.getTransactionOccuranceTimeStamp().getTime());
        brt.setTransactionType("AUTH_ONLY");
        brt.setD$20Count(2);

        // Reading the XML back with FULL_TRANSACTION is the path under test; every assertion below
        // compares this copy with brt.
        BestRingTransaction back = new BestRingTransaction(brt.toXMLString(), BestRingTransaction.FULL_TRANSACTION);

        assertEquals(brt.getTransactionID(), back.getTransactionID());
        assertEquals("17-0001", back.getOrderID());
        assertEquals("Main Bar", back.getClientName());
        assertEquals("Summer Fest", back.getEventName());
        assertEquals("AUTH_ONLY", back.getTransactionType());
        assertFalse(back.isCash());
        assertEquals("04A1B2", back.getRFIDTagID());
        assertEquals("2468", back.getRfidPin());
        assertEquals("ann@example.com", back.getReceiptAddress());
        // Only the last four digits and the last name are checked, because these are what the
        // payment data exposes after the round trip.
        assertEquals("1111", back.getEpd().getLastFour());
        assertEquals("LEE", back.getEpd().getLastName());
        assertEquals(devInfo.getSerialNumber(), back.getDeviceInfo().getSerialNumber());
        assertEquals(2, back.getD$20Count());
        // A delta of 0 requires the amounts to read back exactly, with no rounding lost in the
        // XML.
        assertEquals(brt.getSubTotal(), back.getSubTotal(), 0);
        assertEquals(brt.getTips(), back.getTips(), 0);
        assertTrue(brt.getTax() > 0);
        assertEquals(brt.getTax(), back.getTax(), 0);
        assertEquals(brt.getTotal(), back.getTotal(), 0);
        ArrayList<ProductItem> items = back.getItems();
        assertEquals(brt.getItems().size(), items.size());
        // Items are compared by position, so the XML must also keep their order.
        for (int i = 0; i < items.size(); i++)
            assertTrue(items.get(i).equals(brt.getItems().get(i)));
        // dates are written to the second; the never-set ones ("0") read back as the epoch
        assertEquals(brt.getTransactionOccuranceTimeStamp().getTime() / 1000, back.getTransactionOccuranceTimeStamp().getTime() / 1000);
        assertEquals(0L, back.getTransactionProcessedTimeStamp().getTime());
        assertEquals(0L, back.getCloudArrivalTimeStamp().getTime());
    }

    @Test
    public void tabSaleKeepsTheTaxOfTheTabsTaxRow() {
        LoginInfo.getInstance().setClientName("Main Bar");
        BestRingTab tab = new BestRingTab(RuntimeEnvironment.getApplication(), "Table 4", true, true);
        tab.addItem(new ProductItem("<Description>House Lager</Description><SKU>101</SKU>"
                + "<RegularPrice>5.00</RegularPrice><TaxRate>8.25</TaxRate>", 0.0));
        tab.addItem(new ProductItem("<Description>Soda</Description><SKU>301</SKU>"
                + "<RegularPrice>3.50</RegularPrice><TaxRate>10</TaxRate>", 0.0));

        // as the tab screen builds the transaction of a tab; the tax row comes first
        BestRingTransaction brt = new BestRingTransaction();
        // The tab items go in through addSummarizedItems, so the transaction takes its tax from
        // the tab's tax row.
        brt.addSummarizedItems(tab.getItems());

        // 5.00 × 8.25% = 0.4125 and 3.50 × 10% = 0.35, which sum to 0.7625.
        assertEquals(0.7625, brt.getTax(), 1e-9);
        assertEquals(tab.getTotal(), brt.getTotal(), 1e-9);
    }

    @Test
    public void swipedCardStaysUsableAfterItsXml() {
        BestRingTransaction brt = new BestRingTransaction();
        // This card is built from one raw swipe string instead of the separate fields used in the
        // first test.
        brt.setEpd(new EncryptedPaymentData("%B4111111111111111^LEE/ANN^3007101000000000000000?;4111111111111111=30071010000000000000?"));
        assertTrue(brt.getEpd().canUsePaymentData());

        BestRingTransaction back = new BestRingTransaction(brt.toXMLString(), BestRingTransaction.FULL_TRANSACTION);

        // After the round trip the card data must still be usable, not just present.
        assertTrue(back.getEpd().canUsePaymentData());
    }
}
