/*
 * A plain holder of two switches for one tender: whether it is offered, and whether it asks for a
 * signature; both are false until set.
 */
package com.garbevia.bestring.models;

/**
 * A tender that can be switched on and that may ask for a signature: the manual and swipe credit
 * entries and patron loaded funds.
 */
public class SignedTenderAttributes {
    private boolean enabled;
    private boolean signatureEnabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSignatureEnabled() {
        return signatureEnabled;
    }

    public void setSignatureEnabled(boolean signatureEnabled) {
        this.signatureEnabled = signatureEnabled;
    }
}
