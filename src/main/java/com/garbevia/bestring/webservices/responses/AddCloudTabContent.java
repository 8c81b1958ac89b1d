/*
 * Holds the two ids that Gson fills from a create-tab reply; each reads 0 when the reply leaves it
 * out.
 */
package com.garbevia.bestring.webservices.responses;

/**
 * Ids the server gave a newly created cloud tab and its order.
 */
public class AddCloudTabContent {

    private long tabId;

    private long orderId;

    public long getTabId() {
        return tabId;
    }

    public long getOrderId() {
        return orderId;
    }
}
