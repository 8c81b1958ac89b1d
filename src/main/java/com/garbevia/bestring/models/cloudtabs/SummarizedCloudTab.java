/*
 * Holds a flat copy of a cloud tab's listing facts, with its id inherited from BaseModel. Every
 * field has a plain getter and setter, and nothing here is derived or checked, so whoever
 * refreshes these rows must keep them in step with the server's tab.
 */
package com.garbevia.bestring.models.cloudtabs;

import com.garbevia.bestring.enums.CloudTabIcon;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.models.BaseModel;

/**
 * What this tablet keeps of a cloud tab to list and count it (CloudTabDao); the tab itself is on
 * the server. The id is the server's tab id.
 */
public class SummarizedCloudTab extends BaseModel {

    /**
     * The server's order id for the tab, null when unknown.
     */
    private Long orderId;
    private String name;
    private CloudTabIcon icon;
    /**
     * A binary double, unlike the BigDecimal totals of the request bodies, so amounts such as 0.10
     * are held only approximately.
     */
    private double grandTotal;
    private long locationGroupId;
    private long menuId;
    /**
     * True while some tablet has the tab open for editing.
     */
    private boolean locked;
    private TabStatus status;
    /**
     * Set from outside and never counted here.
     */
    private int totalItemsCount;

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CloudTabIcon getIcon() {
        return icon;
    }

    public void setIcon(CloudTabIcon icon) {
        this.icon = icon;
    }

    public double getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(double grandTotal) {
        this.grandTotal = grandTotal;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public TabStatus getStatus() {
        return status;
    }

    public void setStatus(TabStatus status) {
        this.status = status;
    }

    public int getTotalItemsCount() {
        return totalItemsCount;
    }

    public void setTotalItemsCount(int totalItemsCount) {
        this.totalItemsCount = totalItemsCount;
    }
}
