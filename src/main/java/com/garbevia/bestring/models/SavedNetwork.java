/*
 * Holds a network entry as received, plus an id that only exists on this device. The password and
 * the deleted flag have getters but no setters in this class. equals and hashCode look only at the
 * SSID, so sets and lookups treat two entries with the same SSID as one network, whatever their
 * passwords or flags.
 */
package com.garbevia.bestring.models;

/**
 * A Wi-Fi network the server wants the tablet to know, with its WPA2 passphrase. Two entries are
 * equal when their SSIDs are, which is how configured networks are matched against the list.
 */
public class SavedNetwork {
    private String ssid;
    private String password;
    /**
     * Read through isDeleted; the class has no setter for it, so it stays false unless it is
     * filled in by other means.
     */
    private boolean deleted;

    /**
     * The id WifiManager gave the network when it was added on this tablet; -1 until then or when
     * adding failed. Never sent or received.
     */
    private transient int networkId = -1;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        SavedNetwork other = (SavedNetwork) obj;
        // Only the SSID counts: the password, the deleted flag and networkId are ignored. Two null
        // SSIDs are equal, and the comparison is case-sensitive.
        return ssid != null ? ssid.equals(other.ssid) : other.ssid == null;
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since the same SSID gives the same hash; a null SSID hashes to 0.
        return ssid != null ? ssid.hashCode() : 0;
    }
}
