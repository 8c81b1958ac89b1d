/*
 * Exercises the order-queue, order-history and credit-card DAOs against the test application's
 * SQLite database under Robolectric. Small builders make an Order for menu 500 and location 100, a
 * typed payment, and a BatchedOrder or VoidedOrder that copies the order's ids and its Gson JSON.
 * The tests save these and drive them through peek, rotation, error marking, deletion, search and
 * update, asserting on joined strings so one failure shows several fields at once.
 */
package com.garbevia.bestring.daos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garbevia.bestring.enums.CreditCardStatus;
import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.HistoricalOrderType;
import com.garbevia.bestring.enums.OrderErrorType;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.enums.VoidReason;
import com.garbevia.bestring.models.BatchedOrder;
import com.garbevia.bestring.models.CreditCard;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.HistoricalOrderPayment;
import com.garbevia.bestring.models.OpenLoopInformation;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentOpenLoop;
import com.garbevia.bestring.models.OrderTab;
import com.garbevia.bestring.models.VoidedOrder;
import com.garbevia.bestring.utils.OrderManager;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderDaosTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Totals are parsed from strings with new BigDecimal, so "12.50" keeps scale 2 and reads back
     * as 12.50.
     */
    private static Order order(String orderId, long timestamp, String total) {
        Order order = new Order();
        order.setOrderId(orderId);
        order.setMenuId(500);
        order.setLocationId(100);
        order.setTimestamp(timestamp);
        order.setGrandTotal(new BigDecimal(total));
        return order;
    }

    /**
     * Generic so that OrderPaymentOpenLoop and other subclasses come back as their own type for
     * further setup.
     */
    private static <T extends OrderPayment> T payment(T payment, TenderType type, String amount) {
        payment.setType(type);
        payment.setAmount(new BigDecimal(amount));
        return payment;
    }

    /** As OrderManager.batchOrder / voidOrder fill them. */
    private static <T extends BatchedOrder> T queued(T queued, Order order) {
        // Copies the order, menu and location ids plus the serialised order; the queued row's own
        // id is left unset.
        queued.setOrderId(order.getOrderId());
        queued.setMenuId(order.getMenuId());
        queued.setLocationId(order.getLocationId());
        queued.setOrderJson(new Gson().toJson(order, Order.class));
        return queued;
    }

    /** The batch queue as BatchedOrderUploadService drains it: peek, rotate a failure, set a rejection aside, delete a sent one. */
    @Test
    public void batchedOrdersQueueRotatesMarksAndDeletes() {
        BatchedOrderDao dao = new BatchedOrderDao(app);
        dao.save(queued(new BatchedOrder(), order("A", 1, "5.00")));
        dao.save(queued(new BatchedOrder(), order("B", 2, "7.00")));
        // The last broadcast carries the queue size after the second save, 2.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(2L, broadcasts.get(broadcasts.size() - 1).getLongExtra("com.garbevia.bestring.extra.BATCHED_ORDERS_COUNT", -1));

        BatchedOrder first = dao.peek();
        assertEquals("A 500 100", first.getOrderId() + " " + first.getMenuId() + " " + first.getLocationId());
        // Moving A to the end makes B the head. B is then marked VALIDATION_FAILED, and A is the
        // head again, so peek skips a marked order.
        dao.moveOrderToEnd(first);
        dao.markAsOrderError(dao.peek(), OrderErrorType.VALIDATION_FAILED, "bad item");
        assertEquals("A", dao.peek().getOrderId());
        // A fresh BatchedOrder built from the same order, with no row id set, is enough to delete
        // A.
        dao.delete(queued(new BatchedOrder(), order("A", 1, "5.00")));
        // Only the rejected B remains: it is still counted, but peek returns null.
        assertEquals(1, dao.getBatchedOrdersCount());
        assertNull(dao.peek());
        BatchedOrder rejected = dao.findAll().get(0);
        assertEquals("B VALIDATION_FAILED bad item", rejected.getOrderId() + " " + rejected.getErrorType() + " " + rejected.getErrorMessage());
    }

    /** The void queue as VoidedOrderUploadService drains it: the reason reads back, a failed void goes to the end by id. */
    @Test
    public void voidedOrdersQueueRotatesMarksAndDeletes() {
        VoidedOrderDao dao = new VoidedOrderDao(app);
        for (VoidReason reason : new VoidReason[]{VoidReason.MANUAL_VOID, VoidReason.COMMUNICATION_FAILED}) {
            // Each order id is the reason's name, and MANUAL_VOID is saved first, so it starts at
            // the head.
            VoidedOrder voided = queued(new VoidedOrder(), order(reason.name(), 1, "5.00"));
            voided.setVoidReason(reason);
            dao.save(voided);
        }
        VoidedOrder current = dao.peek();
        assertEquals(VoidReason.MANUAL_VOID, current.getVoidReason());
        // Rotates by hand: deletes the head by its id alone, then saves the original again with id
        // 0; the head afterwards is COMMUNICATION_FAILED, so the re-saved row went behind it.
        VoidedOrder deleteTransaction = new VoidedOrder();
        deleteTransaction.setId(current.getId());
        current.setId(0L);
        dao.delete(deleteTransaction);
        dao.save(current);
        assertEquals(VoidReason.COMMUNICATION_FAILED, dao.peek().getVoidReason());

        // Once COMMUNICATION_FAILED is marked, peek returns the re-saved MANUAL_VOID, which is
        // deleted; the marked row still counts as 1 while peek finds nothing.
        dao.markAsOrderError(dao.peek(), OrderErrorType.VALIDATION_FAILED, "rejected");
        dao.delete(dao.peek());
        assertEquals(1, dao.getBatchedVoidsCount());
        assertNull(dao.peek());
    }

    /** Past orders as OrderManager stores them and PastOrdersActivity searches them; the upload services' status update. */
    @Test
    public void historicalOrdersWithPaymentsSearchUpdateAndDelete() {
        Order cash = order("A", 1000, "12.50");
        cash.getPayments().add(payment(new OrderPayment(), TenderType.CASH, "12.50"));
        cash.getPayments().get(0).setEmail("pat@example.com");
        Order tab = order("B", 2000, "8.00");
        tab.setIsTab(true);
        // B is a tab order whose open-loop payment carries the uid searched for below.
        tab.setTab(new OrderTab("Pat", TabStatus.REGULAR_PRICE, 1500, 2000, true));
        OrderPaymentOpenLoop openLoop = payment(new OrderPaymentOpenLoop(), TenderType.OPEN_LOOP, "8.00");
        openLoop.setOpenLoopInformation(new OpenLoopInformation());
        openLoop.getOpenLoopInformation().setUid("04A1B2C3");
        tab.getPayments().add(openLoop);
        // C has no payment; the three orders carry timestamps 1000, 2000 and 3000.
        for (Order order : new Order[]{cash, tab, order("C", 3000, "3.00")}) {
            new OrderManager(app).saveRealTimeHistoricalOrder(app, order);
        }

        HistoricalOrderDao dao = new HistoricalOrderDao(app, FetchType.EAGER);
        // 100 and 500 match the orders' location and menu; with the other filters null or 0, a
        // limit of 10 and offset 0, all three come back newest first: C, B, A.
        List<HistoricalOrder> all = dao.getSearchPastOrders(100, 500, null, null, null, null, 0, 0, 10, 0, null);
        assertEquals("CBA", all.get(0).getOrderId() + all.get(1).getOrderId() + all.get(2).getOrderId());
        // The tab order is stored with type LOCAL, and its open-loop uid reads back on the stored
        // payment.
        assertEquals(HistoricalOrderType.LOCAL, all.get(1).getType());
        assertEquals("04A1B2C3", all.get(1).getPayments().get(0).getUid());
        assertEquals("12.50 PROCESSED", all.get(2).getTotal() + " " + all.get(2).getStatus());
        HistoricalOrderPayment payment = all.get(2).getPayments().get(0);
        assertEquals("CASH 12.50 pat@example.com", payment.getType() + " " + payment.getAmount() + " " + payment.getEmail());

        // Searching by the payment email finds only A.
        assertEquals("A", dao.getSearchPastOrders(100, 500, "pat@example.com", null, null, null, 0, 0, 10, 0, null).get(0).getOrderId());
        // The uid filter with LOCAL finds B, while the same filter with REGULAR finds nothing,
        // since B is LOCAL.
        assertEquals(1, dao.getSearchPastOrders(100, 500, null, null, null, "04A1B2C3", 0, 0, 10, 0,
                Collections.singletonList(HistoricalOrderType.LOCAL)).size());
        assertEquals(0, dao.getSearchPastOrders(100, 500, null, null, null, "04A1B2C3", 0, 0, 10, 0,
                Collections.singletonList(HistoricalOrderType.REGULAR)).size());
        // A range of 1000 to 2000 includes both ends, giving A and B but not C.
        assertEquals(2, dao.getSearchPastOrders(100, 500, null, null, null, null, 1000, 2000, 10, 0, null).size());
        // Limit 1 from offset 1 on the newest-first list returns the second order, B.
        assertEquals("B", dao.getPastOrders(100, 500, 1, 1).get(0).getOrderId());
        // With location and menu swapped, nothing matches.
        assertEquals(0, dao.getPastOrders(500, 100, 10, 0).size());

        // Finds A using the search result as the example, changes its status from PROCESSED to
        // SENT, reads it back, then deletes it.
        HistoricalOrder stored = dao.findOneByExample(all.get(2));
        stored.setStatus(OrderStatus.SENT);
        dao.update(stored);
        assertEquals(OrderStatus.SENT, dao.findOneByExample(all.get(2)).getStatus());
        dao.delete(stored);
        assertEquals(2, dao.findAll().size());
        // Deleting A also removed its payment: of the two payments saved, only B's remains.
        assertEquals(1, new HistoricalOrderPaymentDao(app).findAll().size());
    }

    /** A declined card is saved, then its email changed through update; another card stays as it was. */
    @Test
    public void creditCardUpdateChangesOnlyThatCard() {
        CreditCardDao dao = new CreditCardDao(app);
        CreditCard card = card("0119");
        // Both cards share location group, first six, expiry, status and type, and differ only in
        // their last four.
        dao.saveList(Arrays.asList(card, card("4242")));
        card.setEmail("pat@example.com");
        // update is given the saved object itself, with only its email changed.
        dao.update(card);

        // A new example with the same last four finds the updated card.
        CreditCard read = dao.findOneByExample(card("0119"));
        assertEquals("pat@example.com DECLINED VISA", read.getEmail() + " " + read.getStatus() + " " + read.getType());
        // The other card's email reads back as an empty string, not null.
        assertEquals("", dao.findOneByExample(card("4242")).getEmail());
    }

    /**
     * Builds a new card on every call, so lookup examples share no object with the saved cards.
     */
    private static CreditCard card(String lastFour) {
        CreditCard card = new CreditCard();
        card.setLocationGroupId(10);
        card.setFirstSix("411111");
        card.setLastFour(lastFour);
        card.setExpiryMonth("12");
        card.setExpiryYear("28");
        card.setStatus(CreditCardStatus.DECLINED);
        card.setType(CreditCardType.VISA);
        return card;
    }
}
