/*
 * Pairs a queued order's JSON with the menu and location it was taken on, plus the error type and
 * message returned when the server refused it. Only rows without an error type are handed out for
 * upload, so setting errorType takes an order out of the upload queue while its JSON stays stored.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.OrderErrorType;

/**
 * An order kept on the tablet as Gson JSON until the upload service delivers it. A row with an
 * error type has been refused by the server and is no longer handed out for upload.
 */
public class BatchedOrder extends BaseModel {
    private String orderId;
    private String orderJson;
    private long menuId;
    private long locationId;
    /**
     * Null while the order is still pending; any value marks it refused.
     */
    private OrderErrorType errorType;
    private String errorMessage;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderJson() {
        return orderJson;
    }

    public void setOrderJson(String orderJson) {
        this.orderJson = orderJson;
    }

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public OrderErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(OrderErrorType errorType) {
        this.errorType = errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
