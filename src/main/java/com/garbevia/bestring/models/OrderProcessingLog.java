/*
 * Stores one order-processing log entry as a plain mutable bean whose getters and setters pass
 * each field through unchanged, with no checks on range, null or call order.
 */
package com.garbevia.bestring.models;

public class OrderProcessingLog {
    private long tabletId;
    private String tabletGeneratedId;
    /**
     * No unit is attached to processingTime here; it holds whatever long the caller sets and reads
     * 0 if never set.
     */
    private long processingTime;
    private long locationGroupId;
    /**
     * Like message, this String stays null until its setter is called.
     */
    private String wifiSSID;
    private String message;

    public long getTabletId() {
        return tabletId;
    }

    public void setTabletId(long tabletId) {
        this.tabletId = tabletId;
    }

    public String getTabletGeneratedId() {
        return tabletGeneratedId;
    }

    public void setTabletGeneratedId(String tabletGeneratedId) {
        this.tabletGeneratedId = tabletGeneratedId;
    }

    public long getProcessingTime() {
        return processingTime;
    }

    public void setProcessingTime(long processingTime) {
        this.processingTime = processingTime;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
