/*
 * Reports one processing outcome. Each constructor fills the fields that outcome needs and leaves
 * the rest at their defaults. With no setters, nothing changes once a constructor returns.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.ProcessOrderResultType;

/**
 * Outcome of sending an order or a tab payment. The message is the server's text for a decline
 * or an error, and for an approved chip read it is the issuer's Base64 EMV response that goes
 * back to the reader. A Solana Pay token order also gets the server's order id and reference.
 */
public class ProcessOrderResult {
    /**
     * Always set and final. It is the only field every constructor fills.
     */
    private final ProcessOrderResultType type;
    private String message;
    private long orderId;
    private String reference;

    /**
     * message and reference stay null, and orderId stays 0.
     */
    public ProcessOrderResult(ProcessOrderResultType type) {
        this.type = type;
    }

    /**
     * orderId stays 0 and reference stays null.
     */
    public ProcessOrderResult(ProcessOrderResultType type, String message) {
        this.type = type;
        this.message = message;
    }

    /**
     * message stays null on this path.
     */
    public ProcessOrderResult(ProcessOrderResultType type, long orderId, String reference) {
        this.type = type;
        this.orderId = orderId;
        this.reference = reference;
    }

    public ProcessOrderResultType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getReference() {
        return reference;
    }
}
