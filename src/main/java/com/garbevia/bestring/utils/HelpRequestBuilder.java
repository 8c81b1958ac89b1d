/*
 * Builds a one-shot HelpRequestPayload for a help request from several sources: the status table,
 * stored preferences, the card reader, and probe results held by BaseActivity. build walks the
 * four layers in the fixed order WIFI, LOCAL_NETWORK, INTERNET, SERVERS and picks the first layer
 * in trouble. From that choice it derives the per-layer entries, headline, summary string,
 * layer-specific details and timestamp. It then fills in the identifiers, user note, version and
 * reader snapshot. detectIssues runs last because it reads lowestFailingLayer, headline,
 * layerSummary and ccReaderConnected from the already-filled payload.
 */
package com.garbevia.bestring.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Centralized state builder for the "Help" button screen. Assembles a fresh snapshot.
 * Pure builder: no UI, no I/O other than reading SharedPreferences / IndicatorStatusTable
 * / BaseActivity slots.
 *
 * It does three things:
 *   1. Compute lowest failing layer + composite "Wi-Fi ✓ · Local Network ! · …" summary
 *   2. Detect issues for the categorized list (network + CC reader)
 *   3. Attach identifiers (tabletId, deviceId, asset, location) to the payload
 */
public final class HelpRequestBuilder {

    /**
     * Private, so the class is used only through its static build method.
     */
    private HelpRequestBuilder() {
    }

    // ----- Output types -----

    public enum IssueKind {NETWORK, CC_READER}

    public static final class Issue {
        public final IssueKind kind;
        public final String headline;       // primary one-line summary
        public final String summary;        // secondary blurb / reason

        public Issue(IssueKind kind, String headline, String summary) {
            this.kind = kind;
            this.headline = headline;
            this.summary = summary;
        }
    }

    /**
     * One row of the layer table, built only inside build; reason and lastUpdateMs are null when
     * the layer has no stored row.
     */
    public static final class LayerEntry {
        public final IndicatorStatusTable.IndicatorState displayState; // raw + staleness applied
        public final boolean suppressed;                                // true above lowestFailingLayer
        public final String reason;
        public final Long lastUpdateMs;

        LayerEntry(IndicatorStatusTable.IndicatorState displayState, boolean suppressed, String reason, Long lastUpdateMs) {
            this.displayState = displayState;
            this.suppressed = suppressed;
            this.reason = reason;
            this.lastUpdateMs = lastUpdateMs;
        }
    }

    /**
     * Fields are public and mutable; build fills them, and values it cannot read stay null, false
     * or zero.
     */
    public static final class HelpRequestPayload {
        // Layer section
        public Map<IndicatorStatusTable.Indicator, LayerEntry> layers;
        public IndicatorStatusTable.Indicator lowestFailingLayer; // null == all layers green/unknown
        public String headline;
        public String layerSummary;
        public Map<String, Object> specifics;             // Map dump of layer-specific fields
        public Long firstSeenMs;                          // last update time of lowestFailingLayer

        // Categorized issues (may be empty)
        public List<Issue> issues;

        // Identifiers
        public Long tabletId;
        public String deviceId;
        public String assetId;
        public String companyName;
        public String clerkName;
        public Long locationGroupId;
        public String locationGroupName;
        public String locationName;

        // User input
        public String userNote;

        // App
        public String appVersion;
        public int versionCode;

        // Hardware snapshot
        public boolean ccReaderConnected;
        public String ccReaderSerialNumber;
        public String ccReaderFirmwareVersion;
    }

    /**
     * Needs a Context for string resources, the preferences file and the content resolver;
     * userNote is stored unchanged and may be null.
     */
    public static HelpRequestPayload build(Context context, String userNote) {
        HelpRequestPayload p = new HelpRequestPayload();

        // 1. Layer state + lowest failing
        IndicatorStatusTable.Indicator[] order = {
                IndicatorStatusTable.Indicator.WIFI,
                IndicatorStatusTable.Indicator.LOCAL_NETWORK,
                IndicatorStatusTable.Indicator.INTERNET,
                IndicatorStatusTable.Indicator.SERVERS
        };
        // lowest is the first layer in order whose display state is YELLOW, RED or STALE, since
        // GREEN and UNKNOWN both count as passing. Example: WIFI GREEN and LOCAL_NETWORK RED gives
        // LOCAL_NETWORK, and later layers are not examined for this choice.
        IndicatorStatusTable.Indicator lowest = null;
        for (IndicatorStatusTable.Indicator ind : order) {
            IndicatorStatusTable.IndicatorState s = IndicatorStatusTable.getDisplayState(ind);
            if (s != IndicatorStatusTable.IndicatorState.GREEN && s != IndicatorStatusTable.IndicatorState.UNKNOWN) {
                lowest = ind;
                break;
            }
        }
        p.lowestFailingLayer = lowest;
        // LinkedHashMap keeps the order array's sequence, which layerSummary relies on for
        // left-to-right output.
        Map<IndicatorStatusTable.Indicator, LayerEntry> entries = new LinkedHashMap<>();
        // suppressed flips to true only after the failing layer's own entry is added, so that
        // layer is shown and only later ones are suppressed. With LOCAL_NETWORK failing, WIFI and
        // LOCAL_NETWORK get false and INTERNET and SERVERS get true; if nothing fails, it never
        // flips.
        boolean suppressed = false;
        for (IndicatorStatusTable.Indicator ind : order) {
            IndicatorStatusTable.IndicatorRow row = IndicatorStatusTable.get(ind);
            IndicatorStatusTable.IndicatorState displayState = IndicatorStatusTable.getDisplayState(ind);
            entries.put(ind, new LayerEntry(displayState, suppressed, row != null ? row.reason : null, row != null ? row.lastUpdateMs : null));
            if (ind == lowest) suppressed = true;
        }
        p.layers = entries;
        // These helpers all key off lowest, and headlineFor and firstSeenMsFor look up lowest's
        // entry, so they must run after entries is complete.
        p.headline = headlineFor(context, lowest, entries);
        p.layerSummary = layerSummary(entries);
        p.specifics = specificsFor(lowest);
        p.firstSeenMs = firstSeenMsFor(lowest, entries);

        // 2. Identifiers from SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        // A missing tablet id comes through as 0, unlike the location group id below, which
        // becomes null when not positive.
        p.tabletId = prefs.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L);
        try {
            // If the lookup throws, deviceId stays null and the build continues.
            p.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
            // ANDROID_ID fetch isn't expected to fail but defensively swallow
        }
        p.assetId = prefs.getString("com.garbevia.bestring.pref.ASSET_ID", null);
        p.companyName = prefs.getString("com.garbevia.bestring.pref.COMPANY_NAME", null);
        p.clerkName = prefs.getString("com.garbevia.bestring.pref.USER_NAME", null);
        long locGroup = prefs.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L);
        // Zero or negative values, including the 0 default for a missing key, become null.
        p.locationGroupId = locGroup > 0 ? locGroup : null;
        p.locationGroupName = prefs.getString("com.garbevia.bestring.pref.LOCATION_GROUP_NAME", null);
        p.locationName = prefs.getString("com.garbevia.bestring.pref.LOCATION_NAME", null);

        // 3. User note
        p.userNote = userNote;

        // 4. App version
        p.appVersion = "6.1.59";
        // Version name and code are fixed literals here, not read from the package manager.
        p.versionCode = 539;

        // 5. CC reader snapshot
        try {
            // All three reader calls share one try block. If isConnected throws, ccReaderConnected
            // stays false and serial and firmware stay null, which later produces a CC_READER
            // issue; if a later call throws, fields set before it keep their values.
            p.ccReaderConnected = EmvSwipeReader.isConnected();
            p.ccReaderSerialNumber = EmvSwipeReader.getSerialNumber();
            p.ccReaderFirmwareVersion = EmvSwipeReader.getFirmwareVersion();
        } catch (Exception ignored) {
            // reader state unavailable; leave defaults
        }

        // 6. Categorized issues — network layer issue (if any) + CC reader issue (if disconnected)
        p.issues = detectIssues(p);

        return p;
    }

    // ----- Issue detection -----

    private static List<Issue> detectIssues(HelpRequestPayload p) {
        // Yields zero, one or two issues, network first; both depend on payload fields set earlier
        // in build.
        List<Issue> out = new ArrayList<>();

        // Network: collapse all per-layer issues into one row.
        if (p.lowestFailingLayer != null) {
            // The network issue reuses the payload's headline and layer summary, so it appears
            // exactly when some layer was YELLOW, RED or STALE.
            out.add(new Issue(IssueKind.NETWORK, p.headline, p.layerSummary));
        }

        // CC Reader: disconnected SDK state.
        if (!p.ccReaderConnected) {
            // Raised whenever ccReaderConnected is false, including when reading reader state
            // threw an exception.
            out.add(new Issue(IssueKind.CC_READER, "CC reader not connected", "Reader USB / Bluetooth link is down."));
        }

        return out;
    }

    // ----- Layer helper functions -----

    private static String headlineFor(Context context, IndicatorStatusTable.Indicator layer, Map<IndicatorStatusTable.Indicator, LayerEntry> entries) {
        // With no failing layer, the no-issue string is returned and entries is not consulted;
        // otherwise layer came from the order array, so its entry is present.
        if (layer == null) return context.getString(R.string.str_get_help_no_issue);
        IndicatorStatusTable.IndicatorState s = entries.get(layer).displayState;
        switch (layer) {
            case WIFI:
                // Only YELLOW selects the yellow headline; RED and STALE both fall to the red one,
                // and the same holds in each branch below.
                return (s == IndicatorStatusTable.IndicatorState.YELLOW)
                        ? context.getString(R.string.str_get_help_wifi_yellow_headline)
                        : context.getString(R.string.str_get_help_wifi_red_headline);
            case LOCAL_NETWORK:
                return (s == IndicatorStatusTable.IndicatorState.YELLOW)
                        ? context.getString(R.string.str_get_help_local_yellow_headline)
                        : context.getString(R.string.str_get_help_local_red_headline);
            case INTERNET:
                return (s == IndicatorStatusTable.IndicatorState.YELLOW)
                        ? context.getString(R.string.str_get_help_internet_yellow_headline)
                        : context.getString(R.string.str_get_help_internet_red_headline);
            case SERVERS:
            // default shares the SERVERS branch, so any indicator outside the four cases gets the
            // servers headlines.
            default:
                return (s == IndicatorStatusTable.IndicatorState.YELLOW)
                        ? context.getString(R.string.str_get_help_servers_yellow_headline)
                        : context.getString(R.string.str_get_help_servers_red_headline);
        }
    }

    /**
     * Joins label and glyph per entry with " · " in map order; with LOCAL_NETWORK red after a
     * green WIFI, this yields "Wi-Fi ✓ · Local Network ✗ · Internet - · Servers -".
     */
    private static String layerSummary(Map<IndicatorStatusTable.Indicator, LayerEntry> entries) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<IndicatorStatusTable.Indicator, LayerEntry> e : entries.entrySet()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(label(e.getKey())).append(" ").append(glyph(e.getValue()));
        }
        return sb.toString();
    }

    private static String label(IndicatorStatusTable.Indicator ind) {
        switch (ind) {
            case WIFI: return "Wi-Fi";
            case LOCAL_NETWORK: return "Local Network";
            case INTERNET: return "Internet";
            case SERVERS: return "Servers";
            // Falls back to the enum constant's name for indicators not covered above.
            default: return ind.name();
        }
    }

    private static String glyph(LayerEntry e) {
        // Suppressed layers show "-" whatever their actual state, so the summary reports real
        // states only up to the first failing layer.
        if (e.suppressed) return "-";
        switch (e.displayState) {
            case GREEN: return "✓";
            case YELLOW: return "!";
            case RED: return "✗";
            // STALE gets its own "?", whereas UNKNOWN shares "-" with suppressed layers and cannot
            // be told apart from them in the summary.
            case STALE: return "?";
            case UNKNOWN:
            default: return "-";
        }
    }

    /**
     * Returns an empty map, never null, when no layer fails. Values come from static getters on
     * BaseActivity and may be null; key order follows the put calls.
     */
    private static Map<String, Object> specificsFor(IndicatorStatusTable.Indicator layer) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (layer == null) return m;
        switch (layer) {
            case WIFI: {
                WifiSnapshot s = BaseActivity.getWifiSnapshot();
                if (s != null) {
                    m.put("ssid", s.ssid);
                    m.put("bssid", s.bssid);
                    // An rssi of Integer.MIN_VALUE is stored as null rather than as the number.
                    m.put("rssi", s.rssi == Integer.MIN_VALUE ? null : s.rssi);
                    m.put("ip", s.ip);
                    m.put("gateway", s.gatewayIp);
                }
                break;
            }
            // LOCAL_NETWORK records the DNS probe result even when no Wi-Fi snapshot is available.
            case LOCAL_NETWORK:
                WifiSnapshot ws = BaseActivity.getWifiSnapshot();
                if (ws != null) {
                    m.put("gatewayIp", ws.gatewayIp);
                    m.put("dhcpLeaseRemainingSeconds", ws.dhcpLeaseRemainingSeconds);
                }
                m.put("dns", BaseActivity.getDnsProbeResult());
                break;
            case INTERNET:
                m.put("anchorHost", BaseActivity.getInternetAnchorHost());
                m.put("result", BaseActivity.getInternetProbeResult());
                break;
            case SERVERS:
                m.put("hosts", BaseActivity.getServerProbeResults());
                break;
        }
        return m;
    }

    /**
     * Returns the last update time of the failing layer's row, or null when nothing fails or that
     * layer had no row.
     */
    private static Long firstSeenMsFor(IndicatorStatusTable.Indicator layer, Map<IndicatorStatusTable.Indicator, LayerEntry> entries) {
        if (layer == null) return null;
        LayerEntry e = entries.get(layer);
        return e != null ? e.lastUpdateMs : null;
    }
}
