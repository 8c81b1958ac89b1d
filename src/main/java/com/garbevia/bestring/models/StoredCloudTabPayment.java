/*
 * Exposes the tablet-generated id and the status of a payment the server holds on a cloud tab,
 * next to the id inherited from BaseModel. There are no setters, so these fields get their values
 * by reflection.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.StoredCloudTabPaymentStatus;

/**
 * A payment the back end holds against a cloud tab. The id is the server's; the tablet-generated
 * id matches it with the payment this tablet sent.
 */
public class StoredCloudTabPayment extends BaseModel {
    private String orderPaymentTabletGeneratedId;
    private StoredCloudTabPaymentStatus status;

    public String getOrderPaymentTabletGeneratedId() {
        return orderPaymentTabletGeneratedId;
    }

    public StoredCloudTabPaymentStatus getStatus() {
        return status;
    }
}
