/*
 * Holds one wristband's data as plain fields with getters and setters, with its id inherited from
 * BaseModel. WristbandDao stores menuGroupId in the location_id column and status as its enum
 * ordinal, and later updates rewrite only email, status and timestamp.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.WristbandStatus;

public class Wristband extends BaseModel {

    private String tagUid;

    private long menuGroupId;

    private String email;

    private WristbandStatus status;

    private long timestamp;

    public String getTagUid() {
        return tagUid;
    }

    public void setTagUid(String tagUid) {
        this.tagUid = tagUid;
    }

    public long getMenuGroupId() {
        return menuGroupId;
    }

    public void setMenuGroupId(long menuGroupId) {
        this.menuGroupId = menuGroupId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public WristbandStatus getStatus() {
        return status;
    }

    public void setStatus(WristbandStatus status) {
        this.status = status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
