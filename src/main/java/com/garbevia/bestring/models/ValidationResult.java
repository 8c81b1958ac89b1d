/*
 * Collects error messages about an order and reports whether the order is still valid. Once a
 * message is added, the result can't become valid again.
 */
package com.garbevia.bestring.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of checking an order before it is sent. It is valid only while no error message has
 * been added.
 */
public class ValidationResult {
    private boolean valid;
    private final List<String> errorMessages;

    public ValidationResult() {
        this(true, new ArrayList<>());
    }

    /**
     * The list is copied, so later changes to the caller's list don't reach this result, and a
     * null list throws NullPointerException. A non-empty list makes the result invalid even when
     * valid is true: (true, ["x"]) gives isValid false.
     */
    public ValidationResult(boolean valid, List<String> errorMessages) {
        this.errorMessages = new ArrayList<>(errorMessages);
        this.valid = valid && this.errorMessages.isEmpty();
    }

    public boolean isValid() {
        return valid;
    }

    public void addErrorMessage(String errorMessage) {
        errorMessages.add(errorMessage);
        // Messages are never removed, so nothing turns this back to true.
        valid = false;
    }

    /**
     * Every message joined with "; ", for example "Order ID cannot be empty; Menu ID must be
     * greater than 0". Empty when the order is valid.
     */
    public String getAllErrorMessages() {
        StringBuilder builder = new StringBuilder();
        for (String message : errorMessages) {
            // A separator goes only between messages, so a single message comes back with none.
            if (builder.length() > 0) {
                builder.append("; ");
            }
            builder.append(message);
        }
        return builder.toString();
    }
}
