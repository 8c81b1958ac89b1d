/*
 * Records a network event by wrapping an action name and optional details in a status report and
 * queueing it as a BatchedLog row through BatchedLogDao. Successful DNS and TCP probe actions are
 * randomly sampled before any work is done, while every other action is written each time.
 */
package com.garbevia.bestring.utils;

import android.content.Context;
import android.util.Log;

import com.garbevia.bestring.daos.BatchedLogDao;
import com.garbevia.bestring.enums.LogType;
import com.garbevia.bestring.enums.NetworkEventAction;
import com.garbevia.bestring.models.BatchedLog;
import com.garbevia.bestring.models.TabletStatusReport;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Emits NETWORK_EVENT log rows into the standard BatchedLog queue, reusing the
 * existing batch-logging infrastructure.
 */
public final class NetworkEventLogger {

    private static final String TAG = NetworkEventLogger.class.getSimpleName();

    /**
     * 1-in-N sampling for PROBE_DNS_OK / PROBE_TCP_OK events. All other actions are always logged.
     */
    private static final int SUCCESS_SAMPLE_DENOMINATOR = 10;

    private NetworkEventLogger() {
    }

    /**
     * Sampling is checked first, so a dropped success event costs no report generation or database
     * write. Any failure after that is logged and swallowed, so callers never see an exception and
     * the event is lost.
     */
    public static void log(Context context, NetworkEventAction action, Map<String, Object> details) {
        if (!shouldEmit(action)) {
            return;
        }
        try {
            TabletStatusReport report = NetworkUtils.generateTabletStatusReport(context, LogType.NETWORK_EVENT, true);
            Gson gson = new Gson();
            Map<String, Object> payload = new LinkedHashMap<>();
            // action is put first and details after, so a details key named "action" overwrites
            // it.
            payload.put("action", action.name());
            if (details != null) {
                payload.putAll(details);
            }
            // The payload map is JSON-encoded into the report's message field, then the whole
            // report is encoded again for the log row.
            report.setEventTabletMessage(gson.toJson(payload));
            BatchedLog log = new BatchedLog(gson.toJson(report));
            new BatchedLogDao(context).save(log);
        } catch (Exception e) {
            Log.e(TAG, "Failed to persist NETWORK_EVENT (" + action + ")", e);
        }
    }

    private static boolean shouldEmit(NetworkEventAction action) {
        switch (action) {
            case PROBE_DNS_OK:
            case PROBE_TCP_OK:
                // nextInt(10) returns 0 to 9, so about one in ten success events is kept.
                return ThreadLocalRandom.current().nextInt(SUCCESS_SAMPLE_DENOMINATOR) == 0;
            default:
                return true;
        }
    }
}
