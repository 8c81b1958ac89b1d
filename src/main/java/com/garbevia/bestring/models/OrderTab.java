/*
 * Holds a closed tab's record for an order. The constructor fixes every field except the close
 * time, which can be overwritten later through its setter. Only the name and the local flag can be
 * read back.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.TabStatus;

/**
 * The tab an order closes, as sent with the order: its name, how it was closed (status), when it
 * was opened and closed, and whether it lived on this tablet or on the server.
 */
public class OrderTab {
    private String name;
    private TabStatus status;
    private long openTimestamp;
    private long closeTimestamp;
    private boolean local;

    /**
     * All five values are set here, and only closeTimestamp can change afterwards.
     */
    public OrderTab(String name, TabStatus status, long openTimestamp, long closeTimestamp, boolean local) {
        this.name = name;
        this.status = status;
        this.openTimestamp = openTimestamp;
        this.closeTimestamp = closeTimestamp;
        this.local = local;
    }

    public String getName() {
        return name;
    }

    /**
     * Set to the order's timestamp when the order is processed.
     */
    public void setCloseTimestamp(long closeTimestamp) {
        this.closeTimestamp = closeTimestamp;
    }

    public boolean isLocal() {
        return local;
    }
}
