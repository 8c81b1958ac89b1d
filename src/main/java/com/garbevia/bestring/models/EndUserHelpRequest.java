/*
 * Collects what a help request carries: device and asset ids, optional context ids, app version
 * and build, the user's text and a metadata string. It has setters only, so it is filled field by
 * field and then read as a whole when serialized. Any field never set stays null.
 */
package com.garbevia.bestring.models;

/**
 * A help request sent from the help screen. Ids left null are not sent, so an unknown location,
 * company, user, location group or menu is omitted rather than sent as 0.
 */
public class EndUserHelpRequest {
    private String deviceId;
    private String assetId;
    /**
     * The ids are boxed so they can be null; primitive ids would default to 0.
     */
    private Long locationId;
    private Long companyId;
    private Long userId;
    private Long locationGroupId;
    private Long menuId;
    private String appVersion;
    private String appBuild;
    private String content;
    /**
     * Device state as a JSON object string.
     */
    private String metadata;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public void setLocationId(Long locationId) {
        this.locationId = locationId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setLocationGroupId(Long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public void setMenuId(Long menuId) {
        this.menuId = menuId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAppBuild(String appBuild) {
        this.appBuild = appBuild;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }
}
