/*
 * Types the reply content as a payment outcome that adds the stored payment's id and the tab
 * version to the fields inherited from ProcessPaymentResponseContent.
 */
package com.garbevia.bestring.webservices.responses;

/**
 * Reply to a cloud tab payment.
 */
public class CloudTabProcessPaymentResponse extends FCSResponse<CloudTabProcessPaymentResponse.CloudTabPaymentResult> {

    /**
     * The payment outcome, plus the server id the payment is stored under and the tab's new
     * updatedAt.
     */
    public static class CloudTabPaymentResult extends ProcessPaymentResponseContent {

        private long paymentId;

        private long updatedAt;

        public long getPaymentId() {
            return paymentId;
        }

        public long getUpdatedAt() {
            return updatedAt;
        }
    }
}
