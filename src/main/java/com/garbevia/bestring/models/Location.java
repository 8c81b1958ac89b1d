/*
 * Plain model with a name and owning ids, plus a natural ordering and a toString, so sorted lists
 * and list widgets can use locations directly.
 */
package com.garbevia.bestring.models;

/**
 * A place where a menu is sold, within a company and a location group. Lists show and sort
 * locations by name.
 */
public class Location extends BaseModel implements Comparable<Location> {
    private String name;
    private long companyId;
    private long locationGroupId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

    /**
     * Case-insensitive by name; a location without a name sorts first.
     */
    @Override
    public int compareTo(Location other) {
        // Two unnamed locations compare as equal, and an unnamed one comes before a named one;
        // e.g. null against "Bar" gives -1.
        if (this.name == null) {
            return other.getName() == null ? 0 : -1;
        }
        if (other.getName() == null) {
            return 1;
        }
        return this.name.compareToIgnoreCase(other.getName());
    }

    @Override
    public String toString() {
        // Returns null when no name is set.
        return name;
    }
}
