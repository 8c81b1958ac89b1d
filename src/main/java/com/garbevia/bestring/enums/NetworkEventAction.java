/*
 * Plain constants grouped by kind: Wi-Fi changes, request failures, DNS and TCP probe outcomes,
 * and one state entry for each network layer.
 */
package com.garbevia.bestring.enums;

/**
 * Action recorded in a NETWORK_EVENT report.
 */
public enum NetworkEventAction
{
    WIFI_CONNECTED,
    WIFI_DISCONNECTED,
    WIFI_READ_FAILURE,
    VOLLEY_FAILURE,
    LAYER_DIAGNOSIS,
    PROBE_DNS_OK,
    PROBE_DNS_FAIL,
    PROBE_TCP_OK,
    PROBE_TCP_FAIL,
    WIFI_LAYER_STATE,
    LOCAL_NETWORK_LAYER_STATE,
    INTERNET_LAYER_STATE,
    SERVERS_LAYER_STATE
}
