/*
 * Reply envelope whose content Gson reads as ProcessPaymentResponseContent.
 */
package com.garbevia.bestring.webservices.responses;

public class ProcessPaymentResponse extends FCSResponse<ProcessPaymentResponseContent> {
}
