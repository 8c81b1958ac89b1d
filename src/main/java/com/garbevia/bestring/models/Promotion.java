/*
 * Holds a promotion's name and the id of its location group, with its own id inherited from
 * BaseModel; the class only stores these values and has no logic.
 */
package com.garbevia.bestring.models;

/**
 * A sponsor promotion of a location group, looked up by id to name the sponsor on payments and
 * receipts.
 */
public class Promotion extends BaseModel {
    private String name;
    /**
     * The id of the owning location group, which stays 0 until it is set.
     */
    private long locationGroupId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }
}
