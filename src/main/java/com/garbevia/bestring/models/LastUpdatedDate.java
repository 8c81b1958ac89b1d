/*
 * Stores the stamp as opaque text next to the company and location group it belongs to, so one
 * stamp is kept for each pair. It is never parsed or compared here.
 */
package com.garbevia.bestring.models;

/**
 * The back end's lastUpdate stamp of the last user download for a company and location group,
 * sent back so that only changed users come down.
 */
public class LastUpdatedDate extends BaseModel {
    private long companyId;
    private long locationGroupId;
    /**
     * Null by default, before any stamp has been set.
     */
    private String usersDate;

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public String getUsersDate() {
        return usersDate;
    }

    public void setUsersDate(String usersDate) {
        this.usersDate = usersDate;
    }
}
