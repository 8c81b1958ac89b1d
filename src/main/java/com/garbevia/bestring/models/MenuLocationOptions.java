/*
 * Read-only holder filled from a back end response, with getters and no setters. The two ids name
 * the menu and location that the nested tender options belong to.
 */
package com.garbevia.bestring.models;

/**
 * Tender options the back end sends for one menu at one location. The options themselves carry
 * no ids, so callers stamp them with these two before saving.
 */
public class MenuLocationOptions {
    private long menuId;
    private long locationId;
    private TenderTypeOptions tenderTypes;

    public long getMenuId() {
        return menuId;
    }

    public long getLocationId() {
        return locationId;
    }

    public TenderTypeOptions getTenderTypes() {
        return tenderTypes;
    }
}
