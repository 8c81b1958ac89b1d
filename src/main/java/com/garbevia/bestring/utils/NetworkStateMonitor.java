package com.garbevia.bestring.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.garbevia.bestring.enums.NetworkEventAction;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Monitors Wi-Fi connectivity via a {@link ConnectivityManager.NetworkCallback} registered
 * from {@link #start(Context)} -- {@code onAvailable} and {@code onLost} update the WIFI entry
 * of {@link IndicatorStatusTable}.
 * <p>
 * Das {@code NetworkRequest} ist auf
 * {@link NetworkCapabilities#TRANSPORT_WIFI TRANSPORT_WIFI} gefiltert.
 * <p>
 * WIFI-Events werden fuer
 * <b>{@value #WIFI_DEBOUNCE_MS} ms</b> nach einem ausgeloesten Event geloggt. Nur der Endzustand
 * nach der Quiet-Period kommt in die Aufzeichnung; schnelle Flaps ergeben genau eine Aufzeichnung.
 */
public final class NetworkStateMonitor {

    private static final String TAG = NetworkStateMonitor.class.getSimpleName();

    /**
     * Debounce-Fenster in Millisekunden. Innerhalb dieses Fensters nach dem letzten Wi-Fi-Event
     * werden weitere Flaps verschluckt; nur der State, der nach Ablauf des Fensters aktuell ist,
     * landet in der Log.
     */
    private static final long WIFI_DEBOUNCE_MS = 3_000L;

    private NetworkStateMonitor() {
    }

    /** Guards against double-registration on repeated calls. */
    private static final AtomicBoolean started = new AtomicBoolean(false);

    private static ConnectivityManager connectivityManager;
    private static ConnectivityManager.NetworkCallback callback;

    private static Handler debounceHandler;

    /** Letzter WIFI-State, der tatsaechlich in die Log geschrieben wurde. Null vor erstem Emit. */
    private static IndicatorStatusTable.IndicatorState lastEmittedWifiState;

    /**
     * Application-Context fuer das Logging, gesetzt in {@link #start(Context)}.
     */
    private static Context appCtx;

    /**
     * Registriert den Wi-Fi-NetworkCallback. No-op on subsequent calls within a single process.
     */
    public static void start(Context context) {
        // Only the first caller proceeds. Later calls return at once, even while the first is
        // still registering.
        if (!started.compareAndSet(false, true)) return;

        try {
            appCtx = context.getApplicationContext();

            // Debounce-Handler auf einem separaten Thread, damit kein Main-Thread-Blocking entsteht.
            HandlerThread debounceThread = new HandlerThread("WifiDebounce");
            debounceThread.start();
            debounceHandler = new Handler(debounceThread.getLooper());

            connectivityManager = (ConnectivityManager)
                    appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                // Reset so that a later start can retry. Each retry starts another HandlerThread
                // and replaces debounceHandler.
                started.set(false);
                return;
            }

            // Wi-Fi-only Filter.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            callback = new WifiCallback();
            connectivityManager.registerNetworkCallback(request, callback);
        } catch (Exception e) {
            // Defensive: registration failure must not crash the caller.
            Log.e(TAG, "Failed to register Wi-Fi NetworkCallback", e);
            started.set(false);
        }
    }

    /**
     * Plant den Emit-Vorgang mit Debounce fuer ein WIFI-Event.
     * <p>
     * Jeder neue Aufruf verschiebt {@link #emitPendingWifi} erneut um das volle Fenster.
     */
    private static void scheduleWifiEmit(IndicatorStatusTable.IndicatorState newState) {
        // Stored even before start has created the handler. Nothing is posted then, and the value
        // is used only by a later scheduled emit.
        pendingWifiState = newState;
        Handler h = debounceHandler;
        if (h == null) return;
        // Cancelling and reposting restarts the full window. Example: GREEN at 0 s, RED at 1 s and
        // GREEN at 2 s give one emit at 5 s with GREEN, or none if GREEN was the last emitted
        // state.
        h.removeCallbacks(emitPendingWifi);
        h.postDelayed(emitPendingWifi, WIFI_DEBOUNCE_MS);
    }

    /** Pending WIFI-State, der nach Ablauf des Debounce-Fensters geloggt werden soll. */
    private static volatile IndicatorStatusTable.IndicatorState pendingWifiState = null;

    /**
     * Wird vom Debounce-Thread bei Ablauf des Fensters aufgerufen. Loggt nur den aktuellen
     * Endzustand, wenn er sich gegenueber {@link #lastEmittedWifiState} geaendert hat --
     * verhindert doppelte Log-Zeilen.
     */
    private static final Runnable emitPendingWifi = () -> {
        IndicatorStatusTable.IndicatorState state = pendingWifiState;
        // lastEmittedWifiState is read and written only on the debounce thread. pendingWifiState
        // is volatile because the callback thread writes it.
        if (state == null || state == lastEmittedWifiState) return;
        if (appCtx == null) return;

        lastEmittedWifiState = state;
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("source", "NetworkCallback (debounced)");
        // Any state other than GREEN is logged as a disconnect. This class only schedules GREEN
        // and RED.
        NetworkEventAction action = state == IndicatorStatusTable.IndicatorState.GREEN
                ? NetworkEventAction.WIFI_CONNECTED
                : NetworkEventAction.WIFI_DISCONNECTED;
        NetworkEventLogger.log(appCtx, action, dataMap);
    };

    private static final class WifiCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            // The status table is updated on every event without debounce; only the log entry is
            // delayed.
            IndicatorStatusTable.update(
                    IndicatorStatusTable.Indicator.WIFI,
                    IndicatorStatusTable.IndicatorState.GREEN,
                    IndicatorStatusTable.IndicatorSource.WIFI_BROADCAST,
                    "Wi-Fi available (system event)",
                    null);
            scheduleWifiEmit(IndicatorStatusTable.IndicatorState.GREEN);
        }

        @Override
        public void onLost(Network network) {
            IndicatorStatusTable.update(
                    IndicatorStatusTable.Indicator.WIFI,
                    IndicatorStatusTable.IndicatorState.RED,
                    IndicatorStatusTable.IndicatorSource.WIFI_BROADCAST,
                    "Wi-Fi lost (system event)",
                    null);
            scheduleWifiEmit(IndicatorStatusTable.IndicatorState.RED);
        }
    }
}
