/*
 * Links one custom fee to a menu and location with an enabled flag. Since a fee without a row
 * counts as active, a row with enabled false is what switches a fee off, and a row with enabled
 * true acts like no row at all.
 */
package com.garbevia.bestring.models;

/**
 * Per menu and location switch of one custom fee. A fee with no settings row is active.
 */
public class CustomFeeSettings extends BaseModel {
    private long customFeeId;
    private long locationId;
    private long menuId;
    private boolean enabled;

    public long getCustomFeeId() {
        return customFeeId;
    }

    public void setCustomFeeId(long customFeeId) {
        this.customFeeId = customFeeId;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
