package com.garbevia.bestring.webservices.responses;

/**
 * A void is answered like a payment: APPROVED in paymentResult means the order is voided.
 */
public class VoidOrderResponse extends FCSResponse<ProcessPaymentResponseContent> {
}
