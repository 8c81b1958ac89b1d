/*
 * Holds one registration log entry as a mutable bean: each private field is read and written only
 * through its matching getter and setter, with no validation, conversion or required order between
 * calls.
 */
package com.garbevia.bestring.models;

public class CashlessRegistrationLog {

    /**
     * Unset long fields such as this one, tabletId and locationGroupId stay 0, while unset String
     * fields stay null, so a reader cannot tell an unset number from a stored 0.
     */
    private long timestamp;
    private String uid;
    private String hrn;
    private String email;
    private long tabletId;
    private String ip;
    private String message;
    private long locationGroupId;

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getHrn() {
        return hrn;
    }

    public void setHrn(String hrn) {
        this.hrn = hrn;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getTabletId() {
        return tabletId;
    }

    public void setTabletId(long tabletId) {
        this.tabletId = tabletId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
