/*
 * Carries a tab's new name with the tablet, user, time and app version of the request; every field
 * is write-only here and set through its setter.
 */
package com.garbevia.bestring.models.cloudtabs;

/**
 * Body of PUT /api/v1/tabs/{id}/rename.
 */
public class CloudTabToRename {

    private String name;
    private long tabletId;
    private long userId;
    private long timestamp;
    private String appVersion;

    public void setName(String name) {
        this.name = name;
    }

    public void setTabletId(long tabletId) {
        this.tabletId = tabletId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
