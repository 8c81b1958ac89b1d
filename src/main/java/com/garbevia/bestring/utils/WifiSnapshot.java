/*
 * Carries one capture of Wi-Fi association and DHCP data as public final fields, each set once in
 * the constructor. There are no methods, so readers must test each boxed field for null, and rssi
 * against Integer.MIN_VALUE, before using it.
 */
package com.garbevia.bestring.utils;

/**
 * The Wi-Fi state as one probe set saw it: association (SSID, BSSID, RSSI, channel) and the DHCP
 * lease (IP, gateway, DNS servers, lease time). Built by TabletStatusReportService from WifiManager
 * and kept in BaseActivity for the detail dialogs and help requests. Immutable; a field the
 * platform did not give is null, and a missing RSSI is Integer.MIN_VALUE.
 */
public final class WifiSnapshot {
    public final String ssid;
    public final String bssid;
    /**
     * A plain int, so absence is marked by Integer.MIN_VALUE rather than by null as in the boxed
     * fields.
     */
    public final int rssi;
    public final Integer channel;
    public final String ip;
    public final String gatewayIp;
    public final String dns1;
    public final String dns2;
    /**
     * Boxed, so an unknown lease is null and stays distinct from a lease of zero seconds.
     */
    public final Long dhcpLeaseRemainingSeconds;
    /**
     * Wall-clock time of the capture, null when there was nothing to capture.
     */
    public final Long capturedAtMs;

    public WifiSnapshot(String ssid, String bssid, int rssi, Integer channel, String ip, String gatewayIp,
                        String dns1, String dns2, Long dhcpLeaseRemainingSeconds, Long capturedAtMs) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.rssi = rssi;
        this.channel = channel;
        this.ip = ip;
        this.gatewayIp = gatewayIp;
        this.dns1 = dns1;
        this.dns2 = dns2;
        this.dhcpLeaseRemainingSeconds = dhcpLeaseRemainingSeconds;
        this.capturedAtMs = capturedAtMs;
    }
}
