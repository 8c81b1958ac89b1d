/*
 * Checks OrderValidator.validate, whose result joins its error messages with "; " in a fixed
 * order. It tests a null or blank order first, then the rules on the grand total and on payments.
 */
package com.garbevia.bestring.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.Product;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OrderValidatorTest {

    @Test
    public void nullOrEmptyOrderReportsEveryMissingField() {
        assertEquals("Order cannot be null", OrderValidator.validate(null).getAllErrorMessages());
        Order order = new Order();
        // A whitespace-only ID counts as empty, and the new Order's unset IDs, empty items and
        // null grand total each add their own message.
        order.setOrderId("  ");
        assertEquals("Order ID cannot be empty; Menu ID must be greater than 0; Location ID must be greater than 0; "
                + "User ID must be greater than 0; Order must contain at least one item; Grand total cannot be null",
                OrderValidator.validate(order).getAllErrorMessages());
    }

    @Test
    public void totalMustNotBeNegativeAndNeedsAPaymentOnlyWhenSomethingIsDue() {
        ShoppingCartItem line = new ShoppingCartItem();
        // The product is read from JSON with Gson, giving it an id, a catalog id and a price of
        // 6.00.
        line.setProduct(new Gson().fromJson("{\"id\":1,\"productCatalogId\":101,\"price\":6.0,\"displayPrice\":6.0}", Product.class));
        line.setQuantity(1);
        Order order = new Order();
        order.setOrderId("9-1700-4");
        order.setMenuId(70);
        order.setLocationId(5);
        order.setUserId(11);
        order.setItemsFromShoppingCart(Collections.singletonList(line));
        order.setGrandTotal(new BigDecimal("-0.01"));
        // Only the negative-total message is expected here, with no payment message beside it.
        assertEquals("Grand total cannot be negative", OrderValidator.validate(order).getAllErrorMessages());

        // A zero total passes without a payment, while 6.00 needs one, and any OrderPayment, even
        // an empty one, meets that rule.
        order.setGrandTotal(BigDecimal.ZERO);
        order.setGrandTotalBeforeVariableCharges(BigDecimal.ZERO);
        assertTrue(OrderValidator.validate(order).isValid());
        order.setGrandTotal(new BigDecimal("6.00"));
        order.setGrandTotalBeforeVariableCharges(new BigDecimal("6.00"));
        assertEquals("Payment information is required for orders with amount greater than zero",
                OrderValidator.validate(order).getAllErrorMessages());
        order.getPayments().add(new OrderPayment());
        assertTrue(OrderValidator.validate(order).isValid());
    }
}
