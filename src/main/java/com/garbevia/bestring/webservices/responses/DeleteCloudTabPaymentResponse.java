package com.garbevia.bestring.webservices.responses;

/**
 * Reply to the deletion of a stored tab payment; content is the tab's new updatedAt.
 */
public class DeleteCloudTabPaymentResponse extends FCSResponse<Long> {
}
