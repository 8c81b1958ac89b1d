/*
 * Runs a recurring heartbeat that probes the device's network layers and posts a tablet status
 * report to the back end. Each start of the service sends at most one report and then stops
 * itself. onDestroy arms a 60-second alarm that starts the service again, and onCreate cancels any
 * alarm still pending. Probing runs on its own thread alongside the report and writes its results
 * into BaseActivity and IndicatorStatusTable; the report reads its server statuses from the last
 * stored results. Static maps and counters outlive each service instance and throttle both
 * network-event logging and the local saving of failed reports, using doubling gaps capped at 30.
 */
package com.garbevia.bestring.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.format.Formatter;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.daos.BatchedLogDao;
import com.garbevia.bestring.enums.LogType;
import com.garbevia.bestring.enums.NetworkEventAction;
import com.garbevia.bestring.enums.ServerStatus;
import com.garbevia.bestring.models.BatchedLog;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.TabletStatusReport;
import com.garbevia.bestring.utils.IndicatorStatusTable;
import com.garbevia.bestring.utils.NetworkEventLogger;
import com.garbevia.bestring.utils.NetworkMonitoredHosts;
import com.garbevia.bestring.utils.NetworkProbe;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.utils.WifiSnapshot;
import com.garbevia.bestring.webservices.VolleyHelper;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.TabletStatusReportResponse;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class TabletStatusReportService extends Service {

    private static final String TAG = TabletStatusReportService.class.getCanonicalName();

    private static final int PROBE_TIMEOUT_MS = 2_000;

    // Cycles of chatter suppression a steady-state emission earns.
    private static final int BACKOFF_CEILING_CYCLES = 30; // ~30 min at 60s cadence.

    /**
     * Kept static so the Wi-Fi callback registered by one service instance stays referenced after
     * that instance is destroyed and the alarm starts a new one.
     */
    private static ConnectivityManager.NetworkCallback networkCallback;
    private static ConnectivityManager connectivityManager;

    /**
     * compareAndSet on this static flag lets only one start command in the process register the
     * SSID callback, even when starts overlap.
     */
    private static final AtomicBoolean ssidCallbackRegistered = new AtomicBoolean(false);
    /**
     * Shared by all instances: true from the moment a probe set is queued until its task's finally
     * block clears it.
     */
    private static final AtomicBoolean probeSetRunning = new AtomicBoolean(false);

    /**
     * Per-key emit state for: last emitted value, current backoff (cycles), and next cycle to
     * suppress emission. Only emit on value-change OR when backoff expires.
     */
    private static final Map<String, String> lastEmitState = new ConcurrentHashMap<>();
    private static final Map<String, Integer> emitBackoff = new ConcurrentHashMap<>();
    private static final Map<String, Integer> emitNextCycle = new ConcurrentHashMap<>();
    /**
     * Counts probe sets that actually run, and is incremented at the start of executeProbeSet.
     * shouldEmit measures its suppression windows against this count, so they are counted in probe
     * runs, not in time. Skipped probe sets do not advance it.
     */
    private static int networkProbeCycle = 0;

    /**
     * Consecutive failure streak of the Tablet Status Report heartbeat. Failed reports are batched
     * with an exponentially growing gap between them.
     */
    private static int heartbeatFailStreak = 0;

    /** Current gap between batched failures, and the failure count at which the next one is batched. */
    private static int heartbeatBackoff = 0;
    /**
     * heartbeatNextBatchAt is compared against heartbeatFailStreak, so both are failure counts;
     * all three fields return to zero on the first OK response.
     */
    private static int heartbeatNextBatchAt = 0;

    /**
     * The properties are read once, when the class is initialised; both anchors share one port
     * property, which defaults to 8181.
     */
    private static final NetworkMonitoredHosts.HostAndPort[] INTERNET_ANCHORS =
            new NetworkMonitoredHosts.HostAndPort[]{
                    // Settings (system properties); this installation points both at its own back end.
                    new NetworkMonitoredHosts.HostAndPort(System.getProperty("bestring.internetAnchor1", "127.0.0.1"), Integer.getInteger("bestring.internetAnchorPort", 8181)),
                    new NetworkMonitoredHosts.HostAndPort(System.getProperty("bestring.internetAnchor2", "127.0.0.1"), Integer.getInteger("bestring.internetAnchorPort", 8181))
            };

    /**
     * Per instance, so every new instance starts at false. It blocks a second report while this
     * instance has a request in flight, and it is set only on the path that actually sends one.
     */
    private boolean running;

    /**
     * Cancels any restart alarm armed by a previous instance's onDestroy; getPendingIntent yields
     * a matching PendingIntent, so the cancel finds it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "ON CREATE");
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(getPendingIntent());
        }
    }

    /**
     * Each start command triggers one report attempt. START_STICKY asks the system to recreate the
     * service if its process is killed while it is started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Register the SSID callback once; the flag is cleared if registration fails so a later
        // start retries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ssidCallbackRegistered.compareAndSet(false, true)) {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            connectivityManager = getSystemService(ConnectivityManager.class);

            // The flags constructor exists only from API 31, which the S check guarantees.
            // FLAG_INCLUDE_LOCATION_INFO lets the delivered WifiInfo carry location-sensitive
            // fields such as the SSID instead of redacted values.
            networkCallback = new ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                    WifiInfo transportInfo = (WifiInfo) networkCapabilities.getTransportInfo();
                    // A null WifiInfo carries no SSID or frequency; skip it.
                    if (transportInfo != null) {
                        // Drop the surrounding quotes returned by getSSID().
                        String ssid = transportInfo.getSSID();
                        // A value of two characters or fewer is skipped and the previously stored
                        // SSID stays in place. A longer value loses its first and last character,
                        // e.g. "\"Cafe\"" is stored as Cafe.
                        if (ssid != null && ssid.length() > 2) {
                            BaseActivity.setWifiSSID(ssid.substring(1, ssid.length() - 1));
                        }

                        // The channel is refreshed even when the SSID update above was skipped.
                        BaseActivity.setWifiChannel(NetworkUtils.getChannelFromFrequency(transportInfo.getFrequency()));
                    }
                }
            };

            try {
                connectivityManager.registerNetworkCallback(request, networkCallback);
            } catch (Exception e) {
                e.printStackTrace();
                // Registration failed. Clear the flag so the next start retries.
                ssidCallbackRegistered.set(false);
            }
        }

        sendReport();

        // BatchedLogUploadService is started only when NetworkUtils reports a connection at the
        // time of this start.
        if (NetworkUtils.hasNetworkConnection(this)) {
            startService(new Intent(this, BatchedLogUploadService.class));
        }

        return START_STICKY;
    }

    /**
     * Every stop lands here, including the stopSelf after each report, and arms a one-shot alarm
     * 60 seconds ahead. That alarm restarting the service is what makes the heartbeat repeat. RTC
     * does not wake a sleeping device, so the restart may wait until the device is awake.
     */
    @Override
    public void onDestroy() {
        long timeInMilliSeconds = System.currentTimeMillis() + (60 * 1000);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC, timeInMilliSeconds, getPendingIntent());
        }

        super.onDestroy();
    }

    /**
     * Request code 0 and the same explicit intent give an identical PendingIntent each time. That
     * lets onCreate cancel the alarm set in onDestroy, and lets a new set replace an older one.
     * FLAG_IMMUTABLE exists only from API 23.
     */
    private PendingIntent getPendingIntent() {
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags = PendingIntent.FLAG_IMMUTABLE;

        return PendingIntent.getService(this, 0, new Intent(this, TabletStatusReportService.class), flags);
    }

    /**
     * Exponential-backoff gate for probe-result emission. Per-key: on first occurrence or when
     * value changes from the last emitted value, emit and reset backoff. Otherwise suppress for
     * `min(currentBackoff, ceiling)` cycles, emit when the suppression window expires, then double
     * the backoff for the next quiet window.
     */
    private static boolean shouldEmit(String key, String currentValue) {
        // Worked example: a first value at cycle 5 emits and sets backoff 1, next 6. The same
        // value at cycle 6 passes the 6 < 6 check, so it emits with backoff 2, next 8. Cycle 7 is
        // suppressed, and cycle 8 emits with backoff 4, next 12. After that come 12 (backoff 8,
        // next 20), 20 (16, next 36) and 36 (capped at 30, next 66), then every 30 cycles. A
        // changed value emits at once and restarts from backoff 1.
        String lastValue = lastEmitState.get(key);
        if (lastValue == null || !lastValue.equals(currentValue)) {
            lastEmitState.put(key, currentValue);
            emitBackoff.put(key, 1);
            emitNextCycle.put(key, networkProbeCycle + 1);
            return true;
        }
        Integer next = emitNextCycle.get(key);
        if (next != null && networkProbeCycle < next) return false;
        int backoff = emitBackoff.get(key) == null ? 1 : emitBackoff.get(key);
        int newBackoff = Math.min(backoff * 2, BACKOFF_CEILING_CYCLES);
        emitBackoff.put(key, newBackoff);
        emitNextCycle.put(key, networkProbeCycle + newBackoff);
        return true;
    }

    /**
     * Called once per failed report; it extends the streak and returns true for the failures worth
     * saving. Starting from zeros, failure 1 is saved (backoff 1, next 2) and failure 2 is saved
     * (backoff 2, next 4). Failure 3 is skipped, failure 4 is saved (backoff 4, next 8), then
     * failures 8, 16 and 32, and once the gap caps at 30, failures 62, 92 and so on.
     */
    private static boolean shouldBatchFailedHeartbeat() {
        heartbeatFailStreak++;
        if (heartbeatFailStreak >= heartbeatNextBatchAt) {
            heartbeatBackoff = Math.min(heartbeatBackoff <= 0 ? 1 : heartbeatBackoff * 2, BACKOFF_CEILING_CYCLES);
            heartbeatNextBatchAt = heartbeatFailStreak + heartbeatBackoff;
            return true;
        }
        return false;
    }

    /**
     * Called only on an OK response, so the first failure after any success is saved again.
     */
    private static void resetHeartbeatBackoff() {
        heartbeatFailStreak = 0;
        heartbeatBackoff = 0;
        heartbeatNextBatchAt = 0;
    }

    /**
     * Returns null, so the service cannot be bound and runs only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendReport() {
        // While this instance has a request in flight, the call returns without doing anything,
        // not even starting a probe set.
        if (running) return;

        // Starts the probe set on a worker thread; it runs asynchronously, so the report may carry
        // the previous cycle's probe results.
        runHeartbeatProbeSet();

        TabletStatusReport report = NetworkUtils.generateTabletStatusReport(this, LogType.AUTOMATIC_REPORT);

        // Derive each server status from the last probe result of the monitored server at the same
        // position (0: POS services, 1: order handler, 2: cashless).
        java.util.List<NetworkMonitoredHosts.HostAndPort> discoveredServers =
                NetworkMonitoredHosts.getMonitoredServers(this);
        // Servers beyond the third are probed but not reported. Positions with no server keep
        // whatever generateTabletStatusReport put in those fields.
        if (discoveredServers.size() >= 1) {
            report.setServerPOSServicesStatus(serverStatusFromProbe(discoveredServers.get(0).toString()));
        }
        if (discoveredServers.size() >= 2) {
            report.setServerOrderHandlerStatus(serverStatusFromProbe(discoveredServers.get(1).toString()));
        }
        if (discoveredServers.size() >= 3) {
            report.setServerCashlessStatus(serverStatusFromProbe(discoveredServers.get(2).toString()));
        }

        Gson gson = new Gson();
        Log.d(TAG, "TabletStatusReport: " + gson.toJson(report));

        if (NetworkUtils.hasNetworkConnection(this)) {
            // Set just before the request is queued; both callbacks clear it after calling
            // stopSelf.
            running = true;

            VolleyManager.executeNewGsonRequest(
                    Request.Method.POST,
                    String.format(Locale.US, "/api/v2/tablets/%d/statusReport", report.getTabletId()),
                    TabletStatusReportResponse.class,
                    report,
                    (TabletStatusReportResponse response) -> {
                        // The version broadcast is built and sent for every parsed response, OK or
                        // not, before the response code is checked.
                        Log.d(TAG, "response with APK version " + response.apkVersion + " and min apk version " + response.minApkVersion);
                        Intent intent = new Intent();
                        intent.setAction("com.garbevia.bestring.broadcast.APP_VERSION_CODE_RECEIVED");
                        intent.putExtra("com.garbevia.bestring.extra.APP_VERSION_CODE", response.apkVersion);
                        intent.putExtra("com.garbevia.bestring.extra.MIN_APP_VERSION_CODE", response.minApkVersion);

                        if (response.content != null) {
                            // At most one firmware extra is added: from the WisePOS E settings on
                            // such a device, otherwise from the WalkerC2X settings. The C2X config
                            // version also requires isC2XDevice. Null or empty strings add no
                            // extra.
                            if (EmvSwipeReader.isWisePOSE()) {
                                if (response.content != null && response.content.getWisePOSESettings() != null &&
                                        response.content.getWisePOSESettings().getFirmwareVersion() != null &&
                                        !response.content.getWisePOSESettings().getFirmwareVersion().isEmpty()) {
                                    String firmwareVersion = response.content.getWisePOSESettings().getFirmwareVersion();
                                    Log.d(TAG, "response with handheld firmware version " + firmwareVersion);
                                    intent.putExtra("com.garbevia.bestring.extra.BBPOS_DEVICE_FIRMWARE_VERSION", firmwareVersion);
                                }
                            } else {
                                if (response.content != null && response.content.getWalkerC2XSettings() != null &&
                                        response.content.getWalkerC2XSettings().getFirmwareVersion() != null &&
                                        !response.content.getWalkerC2XSettings().getFirmwareVersion().isEmpty()) {
                                    String firmwareVersion = response.content.getWalkerC2XSettings().getFirmwareVersion();
                                    Log.d(TAG, "response with walker firmware version " + firmwareVersion);
                                    intent.putExtra("com.garbevia.bestring.extra.BBPOS_DEVICE_FIRMWARE_VERSION", firmwareVersion);
                                }
                                if (response.content != null && response.content.getWalkerC2XConfigVersion() != null &&
                                        !response.content.getWalkerC2XConfigVersion().isEmpty() && EmvSwipeReader.isC2XDevice()) {
                                    String configVersion = response.content.getWalkerC2XConfigVersion();
                                    Log.d(TAG, "response with walker config version " + configVersion);
                                    intent.putExtra("com.garbevia.bestring.extra.BBPOS_DEVICE_CONFIG_VERSION", configVersion);
                                }
                            }
                        }

                        VolleyHelper.getContext().sendBroadcast(intent);

                        if (response.code == FCSResponse.Code.OK) {
                            resetHeartbeatBackoff();
                            SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
                            // Defaults to 0 when no location id is stored, so the check below can
                            // then only match a sync whose location id is 0.
                            long currentLocationIdInPreferences =
                                    sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0L);

                            // The checkpoint is applied only when the sync names the menu
                            // currently loaded in the cart and the stored location; any other sync
                            // is only logged.
                            if (response.content != null &&
                                    response.content.getMenuLocationSync() != null &&
                                    ShoppingCart.getInstance().getMenu() != null &&
                                    ShoppingCart.getInstance().getMenu().getId() == response.content.getMenuLocationSync().getMenuId() &&
                                    currentLocationIdInPreferences == response.content.getMenuLocationSync().getLocationId()) {
                                Log.d(TAG, "Getting the update checkpoint as " + response.content.getMenuLocationSync().getUpdateCheckpoint());
                                ShoppingCart.getInstance().getMenu().setUpdateCheckpoint(response.content.getMenuLocationSync().getUpdateCheckpoint());

                                // A sync is requested only when the menu checkpoint is ahead of
                                // the tender types' checkpoint, e.g. 120 against 100 broadcasts,
                                // while 100 against 100 does not. The force flag picks the
                                // immediate variant.
                                if (ShoppingCart.getInstance().getMenu().getUpdateCheckpoint() > ShoppingCart.getInstance().getMenu().getTenderTypes().getUpdateCheckpoint()) {
                                    Intent forceMenuSync = response.content.getMenuLocationSync().isForceUpdateCheckpoint() ?
                                            new Intent("com.garbevia.bestring.broadcast.FORCE_MENU_SYNC_IMMEDIATELY") :
                                            new Intent("com.garbevia.bestring.broadcast.FORCE_MENU_SYNC");
                                    sendBroadcast(forceMenuSync);
                                }
                            } else {
                                Log.d(TAG, "No menu location update checkpoint in the response");
                            }
                        } else {
                            Log.e(TAG, "Error sending the tablet status report. Message from server: " + response.message);
                            // An error code from the server extends the same failure streak as a
                            // transport error or being offline.
                            if (shouldBatchFailedHeartbeat()) {
                                batchLog(report);
                            }
                        }

                        // stopSelf leads to onDestroy, which arms the alarm for the next run.
                        stopSelf();
                        running = false;
                    },
                    (VolleyError error) -> {
                        Log.e(TAG, "Error trying to send the tablet status report", error);
                        if (shouldBatchFailedHeartbeat()) {
                            batchLog(report);
                        }
                        stopSelf();
                        running = false;
                    }
            );
        } else {
            // Offline, nothing is sent and running stays false. The report is saved only if the
            // backoff gate allows it, and stopSelf still arms the next run.
            if (shouldBatchFailedHeartbeat()) {
                batchLog(report);
            }
            stopSelf();
        }
    }

    /**
     * Serialises the whole report with Gson and saves it as one BatchedLog through BatchedLogDao;
     * nothing here sends it.
     */
    private void batchLog(TabletStatusReport statusReport) {
        BatchedLogDao batchedLogDao = new BatchedLogDao(this);
        Gson gson = new Gson();
        batchedLogDao.save(new BatchedLog(gson.toJson(statusReport)));
    }

    /**
     * Runs the probe set (Wi-Fi snapshot, local network, internet anchors, monitored servers) on a
     * dedicated HandlerThread without blocking the caller.
     *
     * Guarded by {@link #probeSetRunning} so overlapping cycles are skipped instead of piling up
     * concurrent DNS+TCP probes.
     */
    private void runHeartbeatProbeSet() {
        if (!probeSetRunning.compareAndSet(false, true)) {
            Log.d(TAG, "Heartbeat probe set already running; skipping this cycle");
            return;
        }

        // A fresh HandlerThread serves each probe set; quitSafely in the finally block ends its
        // looper once the task is done.
        HandlerThread probeThread = new HandlerThread("HeartbeatProbeThread");
        probeThread.start();
        Handler handler = new Handler(probeThread.getLooper());
        // The application context outlives this service instance, which stopSelf may destroy while
        // the probes are still running.
        Context appContext = getApplicationContext();

        handler.post(() -> {
            try {
                executeProbeSet(appContext);
            } catch (Exception e) {
                Log.e(TAG, "Heartbeat probe set failed", e);
            } finally {
                // Cleared even when a probe throws; otherwise every later cycle would be skipped
                // for good.
                probeSetRunning.set(false);
                probeThread.quitSafely();
            }
        });
    }

    private void executeProbeSet(Context appContext) {
        // Advanced before any emission, so every emit in this set is gated against the same cycle
        // number.
        networkProbeCycle++;

        // 1. Wi-Fi: snapshot + per-indicator state.
        WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = wm != null ? wm.getConnectionInfo() : null;
        DhcpInfo dhcp = wm != null ? wm.getDhcpInfo() : null;
        WifiSnapshot snapshot = buildWifiSnapshot(wifi, dhcp);
        BaseActivity.setWifiSnapshot(snapshot);

        IndicatorStatusTable.IndicatorState wifiState = computeWifiState(wm, wifi, dhcp);
        String wifiReason = wifiStateReason(wifiState, wifi);
        IndicatorStatusTable.update(
                IndicatorStatusTable.Indicator.WIFI,
                wifiState,
                IndicatorStatusTable.IndicatorSource.HEARTBEAT_PROBE,
                wifiReason,
                snapshot
        );
        // When Wi-Fi is RED the set stops right after this point. The Local Network, Internet and
        // Servers indicators and the stored server results then keep their values from the last
        // set that got further.
        emitLayerState(appContext, NetworkEventAction.WIFI_LAYER_STATE, wifiState, wifiReason);

        // Short-circuit on Wi-Fi RED — no DHCP, no DNS, no TCP possible.
        if (wifiState == IndicatorStatusTable.IndicatorState.RED) return;

        // 2. Local network: DHCP validity + DNS probe against the DHCP-provided DNS server.
        String gatewayIp = (dhcp != null && dhcp.gateway != 0)
                ? Formatter.formatIpAddress(dhcp.gateway) : null;
        // dns1 is preferred, and dns2 is used only when dns1 is zero. With both zero or no DHCP
        // info, no lookup runs and a failed result labelled NoDnsHost with 0 ms is used.
        String dnsIp = dhcp != null
                ? (dhcp.dns1 != 0 ? Formatter.formatIpAddress(dhcp.dns1)
                : (dhcp.dns2 != 0 ? Formatter.formatIpAddress(dhcp.dns2) : null))
                : null;
        // Any zero among IP, gateway or lease duration makes the lease invalid, and with it the
        // Local Network indicator RED.
        boolean leaseValid = dhcp != null
                && dhcp.ipAddress != 0
                && dhcp.gateway != 0
                && dhcp.leaseDuration > 0;

        NetworkProbe.ProbeResult dnsResult = dnsIp != null
                ? NetworkProbe.dns(dnsIp, PROBE_TIMEOUT_MS)
                : new NetworkProbe.ProbeResult(false, 0L, "NoDnsHost", null);
        // Persist the DNS result before the Local Network indicator is updated.
        BaseActivity.setDnsProbeResult(dnsResult);
        emitProbe(appContext, "dns", dnsIp, false, dnsResult);

        IndicatorStatusTable.IndicatorState localState = computeLocalNetworkState(leaseValid, dnsResult);
        String localReason = "DHCP " + leaseValid + " (gw=" + gatewayIp + "), DNS " + dnsResult.success + " (" + dnsResult.latencyMs + "ms)";
        Map<String, Object> localDetails = new HashMap<>();
        localDetails.put("dhcpLeaseValid", leaseValid);
        localDetails.put("gatewayIp", gatewayIp);
        localDetails.put("dnsResult", dnsResult);
        IndicatorStatusTable.update(
                IndicatorStatusTable.Indicator.LOCAL_NETWORK,
                localState,
                IndicatorStatusTable.IndicatorSource.HEARTBEAT_PROBE,
                localReason,
                localDetails
        );
        emitLayerState(appContext, NetworkEventAction.LOCAL_NETWORK_LAYER_STATE, localState, localReason);

        // 3. Internet: TCP connect to the anchors, first-success-wins.
        NetworkProbe.ProbeResult internetResult = null;
        NetworkMonitoredHosts.HostAndPort winningAnchor = INTERNET_ANCHORS[0];
        // Every anchor tried is logged through emitProbe. If the first fails and the second
        // succeeds, the second's result and label are reported; if both fail, the first anchor's
        // failure is reported. The array is never empty, so internetResult ends non-null.
        for (NetworkMonitoredHosts.HostAndPort anchor : INTERNET_ANCHORS) {
            NetworkProbe.ProbeResult r = NetworkProbe.tcp(anchor.host, anchor.port, PROBE_TIMEOUT_MS);
            emitProbe(appContext, "internet", anchor.host, true, r);
            if (r.success) {
                internetResult = r;
                winningAnchor = anchor;
                break;
            }
            // Keep the first failure as the reported result
            if (internetResult == null) {
                internetResult = r;
                winningAnchor = anchor;
            }
        }
        String internetAnchorLabel = winningAnchor.toString();
        // Persist the Internet result before the indicator is updated
        BaseActivity.setInternetProbeResult(internetResult, internetAnchorLabel);
        IndicatorStatusTable.IndicatorState internetState = computeInternetState(internetResult);
        String internetReason = "anchor " + internetAnchorLabel + " " + internetResult.success + " (" + internetResult.latencyMs + "ms)";
        IndicatorStatusTable.update(
                IndicatorStatusTable.Indicator.INTERNET,
                internetState,
                IndicatorStatusTable.IndicatorSource.HEARTBEAT_PROBE,
                internetReason,
                internetResult
        );
        emitLayerState(appContext, NetworkEventAction.INTERNET_LAYER_STATE, internetState, internetReason);

        // 4. Servers: DNS + TCP per monitored (host, port). Each result is persisted first; the
        // aggregated Servers indicator is computed after all results are in.
        List<NetworkMonitoredHosts.HostAndPort> servers = NetworkMonitoredHosts.getMonitoredServers(appContext);
        Map<String, NetworkProbe.ProbeResult> serverDns = new HashMap<>();
        Map<String, NetworkProbe.ProbeResult> serverTcp = new HashMap<>();

        for (NetworkMonitoredHosts.HostAndPort server : servers) {
            // The key is server.toString(), the same string sendReport later uses to read the
            // stored TCP result back.
            String key = server.toString();
            NetworkProbe.ProbeResult dnsProbe = NetworkProbe.dns(server.host, PROBE_TIMEOUT_MS);
            serverDns.put(key, dnsProbe);
            emitProbe(appContext, "server", key, false, dnsProbe);

            // When DNS fails, no connection is attempted and a failed TCP result labelled
            // DnsFailed with 0 ms is recorded.
            NetworkProbe.ProbeResult tcpProbe = dnsProbe.success
                    ? NetworkProbe.tcp(server.host, server.port, PROBE_TIMEOUT_MS)
                    : new NetworkProbe.ProbeResult(false, 0L, "DnsFailed", null);
            serverTcp.put(key, tcpProbe);
            emitProbe(appContext, "server", key, true, tcpProbe);

            // Persist the TCP result for the server status lookup.
            BaseActivity.setLastServerProbeResult(key, tcpProbe);
        }

        IndicatorStatusTable.IndicatorState serverState = computeServersState(servers, serverDns, serverTcp);
        String serverList = serversReasonText(servers, serverDns, serverTcp);
        Map<String, Object> serversDetails = new HashMap<>();
        serversDetails.put("dns", serverDns);
        serversDetails.put("tcp", serverTcp);
        IndicatorStatusTable.update(
                IndicatorStatusTable.Indicator.SERVERS,
                serverState,
                IndicatorStatusTable.IndicatorSource.HEARTBEAT_PROBE,
                serverList,
                serversDetails
        );
        emitLayerState(appContext, NetworkEventAction.SERVERS_LAYER_STATE, serverState, serverList);
    }

    /**
     * A null WifiInfo yields all-null fields, including the timestamp, and an RSSI of
     * Integer.MIN_VALUE. Otherwise the IP and gateway are formatted even when zero, while DNS
     * servers and the lease are left null when zero.
     */
    private static WifiSnapshot buildWifiSnapshot(WifiInfo wifi, DhcpInfo dhcp) {
        if (wifi == null) return new WifiSnapshot(null, null, Integer.MIN_VALUE, null, null, null, null, null, null, null);
        // Strip the surrounding double quotes that getSSID() returns.
        String rawSsid = wifi.getSSID();
        String ssid = rawSsid;
        // Unlike the SSID callback, quotes are stripped only when both ends really are quote
        // characters.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        Integer channel = null;
        try {
            channel = NetworkUtils.getChannelFromFrequency(wifi.getFrequency());
        } catch (Exception ignore) { /* frequency unavailable */ }
        String ip4 = dhcp != null ? Formatter.formatIpAddress(dhcp.ipAddress) : null;
        String gateway = dhcp != null ? Formatter.formatIpAddress(dhcp.gateway) : null;
        String dns1 = dhcp != null && dhcp.dns1 != 0 ? Formatter.formatIpAddress(dhcp.dns1) : null;
        String dns2 = dhcp != null && dhcp.dns2 != 0 ? Formatter.formatIpAddress(dhcp.dns2) : null;
        Long leaseDurationSeconds = dhcp != null && dhcp.leaseDuration > 0 ? Long.valueOf(dhcp.leaseDuration) : null;
        return new WifiSnapshot(
                ssid,
                wifi.getBSSID(),
                wifi.getRssi(),
                channel,
                ip4,
                gateway,
                dns1,
                dns2,
                leaseDurationSeconds,
                System.currentTimeMillis()
        );
    }

    /**
     * The checks run from worst to best and the first match wins. For example, -95 dBm is RED even
     * with a gateway, -85 dBm with an IP and gateway is YELLOW, and -70 dBm is GREEN only if a
     * gateway is present.
     */
    private static IndicatorStatusTable.IndicatorState computeWifiState(WifiManager wm, WifiInfo wifi, DhcpInfo dhcp) {
        if (wm == null || !wm.isWifiEnabled() || wifi == null) return IndicatorStatusTable.IndicatorState.RED;
        int rssi = wifi.getRssi();
        boolean hasIp = dhcp != null && dhcp.ipAddress != 0;
        boolean hasGateway = dhcp != null && dhcp.gateway != 0;
        if (!hasIp || rssi < -90) return IndicatorStatusTable.IndicatorState.RED;
        if (!hasGateway || rssi < -80) return IndicatorStatusTable.IndicatorState.YELLOW;
        return IndicatorStatusTable.IndicatorState.GREEN;
    }

    /**
     * The text depends only on the WifiInfo, e.g. RSSI -67 dBm.
     */
    private static String wifiStateReason(IndicatorStatusTable.IndicatorState state, WifiInfo wifi) {
        if (wifi == null) return "Wi-Fi not associated";
        return "RSSI " + wifi.getRssi() + " dBm";
    }

    /**
     * An invalid lease or failed DNS is RED at any latency. A successful lookup taking 1200 ms is
     * YELLOW, and one taking 1000 ms is still GREEN.
     */
    private static IndicatorStatusTable.IndicatorState computeLocalNetworkState(boolean leaseValid, NetworkProbe.ProbeResult dnsResult) {
        if (!leaseValid || !dnsResult.success) return IndicatorStatusTable.IndicatorState.RED;
        if (dnsResult.latencyMs > 1_000) return IndicatorStatusTable.IndicatorState.YELLOW;
        return IndicatorStatusTable.IndicatorState.GREEN;
    }

    /**
     * A successful connect slower than 2000 ms counts as RED, like a failure. For example, 600 ms
     * is YELLOW, 2500 ms is RED and 500 ms is GREEN.
     */
    private static IndicatorStatusTable.IndicatorState computeInternetState(NetworkProbe.ProbeResult result) {
        if (!result.success) return IndicatorStatusTable.IndicatorState.RED;
        if (result.latencyMs > 2_000) return IndicatorStatusTable.IndicatorState.RED;
        if (result.latencyMs > 500) return IndicatorStatusTable.IndicatorState.YELLOW;
        return IndicatorStatusTable.IndicatorState.GREEN;
    }

    /**
     * Counts list entries whose DNS or TCP result failed or is missing. Zero failures give GREEN,
     * one gives YELLOW and two or more give RED; an empty server list gives GREEN.
     */
    private static IndicatorStatusTable.IndicatorState computeServersState(
            List<NetworkMonitoredHosts.HostAndPort> servers,
            Map<String, NetworkProbe.ProbeResult> serverDns,
            Map<String, NetworkProbe.ProbeResult> serverTcp
    ) {
        int failed = 0;
        for (NetworkMonitoredHosts.HostAndPort server : servers) {
            String key = server.toString();
            NetworkProbe.ProbeResult dns = serverDns.get(key);
            NetworkProbe.ProbeResult tcp = serverTcp.get(key);
            boolean ok = dns != null && tcp != null && dns.success && tcp.success;
            if (!ok) failed++;
        }
        if (failed == 0) return IndicatorStatusTable.IndicatorState.GREEN;
        if (failed == 1) return IndicatorStatusTable.IndicatorState.YELLOW;
        return IndicatorStatusTable.IndicatorState.RED;
    }

    /**
     * Builds key=ok or key=fail for each server, in list order and separated by commas; an empty
     * list gives an empty string.
     */
    private static String serversReasonText(
            List<NetworkMonitoredHosts.HostAndPort> servers,
            Map<String, NetworkProbe.ProbeResult> serverDns,
            Map<String, NetworkProbe.ProbeResult> serverTcp
    ) {
        StringBuilder sb = new StringBuilder();
        for (NetworkMonitoredHosts.HostAndPort server : servers) {
            String key = server.toString();
            NetworkProbe.ProbeResult dns = serverDns.get(key);
            NetworkProbe.ProbeResult tcp = serverTcp.get(key);
            boolean ok = dns != null && dns.success && tcp != null && tcp.success;
            if (sb.length() > 0) sb.append(", ");
            sb.append(key).append("=").append(ok ? "ok" : "fail");
        }
        return sb.toString();
    }

    /**
     * Maps the last TCP probe result stored for the given {@code host:port} endpoint to a
     * ServerStatus: success → {@code UP}, failure or no result → {@code DOWN}.
     */
    private static ServerStatus serverStatusFromProbe(String endpoint) {
        NetworkProbe.ProbeResult last = BaseActivity.getLastServerProbeResult(endpoint);
        boolean probedUp = last != null && last.success;
        return probedUp ? ServerStatus.UP : ServerStatus.DOWN;
    }

    /**
     * The success parameter only picks TCP or DNS, for both the key and the action; result.success
     * gives the outcome. Latency is in neither key nor value, so a latency change alone never
     * emits, while a flip between OK and FAIL always does.
     */
    private static void emitProbe(Context ctx, String layer, String target, boolean success, NetworkProbe.ProbeResult result) {
        String probeKey = "probe:" + (success ? "tcp:" : "dns:") + target;
        String probeValue = result.success ? "OK" : "FAIL";
        if (!shouldEmit(probeKey, probeValue)) return;
        Map<String, Object> fields = new HashMap<>();
        fields.put("layer", layer);
        fields.put("target", target);
        fields.put("latencyMs", result.latencyMs);
        if (!result.success) {
            fields.put("exceptionClass", result.exceptionClass);
            fields.put("exceptionMessage", result.exceptionMessage);
        }
        NetworkEventAction action;
        if (success) {
            action = result.success ? NetworkEventAction.PROBE_TCP_OK : NetworkEventAction.PROBE_TCP_FAIL;
        } else {
            action = result.success ? NetworkEventAction.PROBE_DNS_OK : NetworkEventAction.PROBE_DNS_FAIL;
        }
        NetworkEventLogger.log(ctx, action, fields);
    }

    /**
     * Keyed by the action's name with the colour as the value, so a change in reason text alone is
     * not logged. Only a colour change or an expired backoff emits.
     */
    private static void emitLayerState(Context ctx, NetworkEventAction action, IndicatorStatusTable.IndicatorState color, String reason) {
        String stateKey = "layer:" + action.name();
        if (!shouldEmit(stateKey, color.name())) return;
        Map<String, Object> fields = new HashMap<>();
        fields.put("color", color.name());
        fields.put("reason", reason);
        NetworkEventLogger.log(ctx, action, fields);
    }
}
