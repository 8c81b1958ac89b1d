/*
 * Adds a void reason to a batched order, so a queued void carries why it was voided. The reason is
 * null until set.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.VoidReason;

/**
 * A void waiting to be sent: the order JSON and why it is voided.
 */
public class VoidedOrder extends BatchedOrder {
    private VoidReason voidReason;

    public VoidReason getVoidReason() {
        return voidReason;
    }

    public void setVoidReason(VoidReason voidReason) {
        this.voidReason = voidReason;
    }
}
