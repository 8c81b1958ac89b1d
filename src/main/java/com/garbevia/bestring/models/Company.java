/*
 * Holds the company name, which can be changed, and its location groups, which have a getter only.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * The company logged in on this tablet, as the back end sends it with its location groups.
 */
public class Company extends BaseModel {
    private String name;
    private List<LocationGroup> locationGroups;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<LocationGroup> getLocationGroups() {
        return locationGroups;
    }
}
