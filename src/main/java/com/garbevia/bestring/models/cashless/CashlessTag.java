/*
 * Plain data model of a scanned wristband: its uid, PIN, status and location group, plus the
 * patron and the two kinds of funds tied to it. Open-loop and closed-loop funds are separate
 * objects, and either may be null until set. The class has no logic of its own, so every rule
 * about which tags may pay sits with the code that reads these fields.
 */
package com.garbevia.bestring.models.cashless;

import com.garbevia.bestring.enums.CashlessTagStatus;
import com.garbevia.bestring.models.BaseModel;

/**
 * A wristband of a location group, looked up by its uid when scanned. Only IN_USE and ACTIVATED
 * tags may pay. It carries the patron, the patron's stored card (open loop) and the balances
 * loaded on the tag (closed loop); the PIN guards payments from it.
 */
public class CashlessTag extends BaseModel {
    private String uid;
    private String pin;
    private CashlessTagStatus status;
    private long locationGroupId;
    private Patron patron;
    private OpenLoop openLoop;
    private ClosedLoop closedLoop;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public CashlessTagStatus getStatus() {
        return status;
    }

    /**
     * No transition is checked, so any status can be set at any time.
     */
    public void setStatus(CashlessTagStatus status) {
        this.status = status;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public Patron getPatron() {
        return patron;
    }

    public void setPatron(Patron patron) {
        this.patron = patron;
    }

    public OpenLoop getOpenLoop() {
        return openLoop;
    }

    public void setOpenLoop(OpenLoop openLoop) {
        this.openLoop = openLoop;
    }

    public ClosedLoop getClosedLoop() {
        return closedLoop;
    }

    public void setClosedLoop(ClosedLoop closedLoop) {
        this.closedLoop = closedLoop;
    }
}
