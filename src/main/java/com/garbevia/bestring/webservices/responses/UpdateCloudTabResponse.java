package com.garbevia.bestring.webservices.responses;

/**
 * Reply to a cloud tab update; content is the tab's new updatedAt.
 */
public class UpdateCloudTabResponse extends FCSResponse<Long> {
}
