/*
 * Carries one device failure record as plain mutable state, where every field has a getter and
 * setter that pass the value through unchanged.
 */
package com.garbevia.bestring.models;

public class ExternalDeviceFailureLog {
    private long tabletId;
    private String reason;
    private long timestamp;
    /**
     * userId is a long, so a record built without setUserId reports 0 rather than null; the same
     * holds for tabletId and timestamp.
     */
    private long userId;
    private String tabletGeneratedId;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTabletId() {
        return tabletId;
    }

    public void setTabletId(long tabletId) {
        this.tabletId = tabletId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getTabletGeneratedId() {
        return tabletGeneratedId;
    }

    public void setTabletGeneratedId(String tabletGeneratedId) {
        this.tabletGeneratedId = tabletGeneratedId;
    }
}
