/*
 * Gson-filled result of sending an order: the outcome with its message, optional EMV data for the
 * reader, and the id and reference that tie it to the server's order.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.enums.ProcessedPaymentResult;

/**
 * Outcome of an order sent to the order handler.
 */
public class ProcessPaymentResponseContent {

    /**
     * Null when the reply has no result or gives one that ProcessedPaymentResult does not name.
     */
    private ProcessedPaymentResult paymentResult;

    private String resultMessage;

    /**
     * Base64 EMV response data for the card reader; empty or null when there is none.
     */
    private String emvData;

    /**
     * The server's id of the order.
     */
    private long orderId;

    /**
     * The order's payment reference, used in the token payment URL.
     */
    private String reference;

    public ProcessedPaymentResult getPaymentResult() {
        return paymentResult;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getEmvData() {
        return emvData;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getReference() {
        return reference;
    }
}
