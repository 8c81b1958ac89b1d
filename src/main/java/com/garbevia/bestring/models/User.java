/*
 * Plain data model of a tablet user: the name, the owning company's id, the locations the user may
 * sell at and the back end's change stamp.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * A tablet user of a company. lastUpdate is the back end's change stamp of the user.
 */
public class User extends BaseModel {
    private String username;
    private long companyId;
    /**
     * Locations the user may sell at. Filled before saving when the locations are linked.
     */
    private List<Location> locations;
    private String lastUpdate;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    /**
     * Returns the list itself; it stays null until setLocations is called.
     */
    public List<Location> getLocations() {
        return locations;
    }

    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }

    /**
     * There is no setter, so none of this class's methods change the stamp.
     */
    public String getLastUpdate() {
        return lastUpdate;
    }
}
