package com.garbevia.bestring.utils;

import android.text.TextUtils;

import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.ValidationResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Order Validator to check the validity of an order object before sending to process
 */
public class OrderValidator {
    /**
     * Collects every error rather than stopping at the first. The result is valid only when no
     * messages were added, and a null order returns at once with a single message.
     */
    public static ValidationResult validate(Order order) {
        if (order == null) {
            ValidationResult result = new ValidationResult();
            result.addErrorMessage("Order cannot be null");
            return result;
        }

        List<String> errorMessages = new ArrayList<>();

        // Validate Order ID
        if (TextUtils.isEmpty(order.getOrderId()) || order.getOrderId().trim().isEmpty()) {
            errorMessages.add("Order ID cannot be empty");
        }

        // Validate Menu ID
        if (order.getMenuId() <= 0) {
            errorMessages.add("Menu ID must be greater than 0");
        }

        // Validate Location ID
        if (order.getLocationId() <= 0) {
            errorMessages.add("Location ID must be greater than 0");
        }

        // Validate User ID
        if (order.getUserId() <= 0) {
            errorMessages.add("User ID must be greater than 0");
        }

        // Validate Order Items
        if (order.getItems() == null || order.getItems().isEmpty()) {
            errorMessages.add("Order must contain at least one item");
        }

        // Validate Grand Total
        if (order.getGrandTotal() == null) {
            errorMessages.add("Grand total cannot be null");
        } else if (order.getGrandTotal().compareTo(BigDecimal.ZERO) < 0) {
            errorMessages.add("Grand total cannot be negative");
        }


        // Validate Payment Information for non-zero amount orders
        validatePayments(order, errorMessages);



        return new ValidationResult(errorMessages.isEmpty(), errorMessages);
    }

    /**
     * Payments are required only when the total before variable charges is above zero, so a null
     * or zero total skips this check. processOrder adds a NO_PAYMENT_NEEDED payment for zero
     * totals before validating.
     */
    private static void validatePayments(Order order, List<String> errorMessages) {
        // Skip payment validation if total is 0
        if (order.getGrandTotalBeforeVariableCharges() != null &&
                order.getGrandTotalBeforeVariableCharges().compareTo(BigDecimal.ZERO) > 0) {

            if (order.getPayments() == null || order.getPayments().isEmpty()) {
                errorMessages.add("Payment information is required for orders with amount greater than zero");
            }
        }
    }
}
