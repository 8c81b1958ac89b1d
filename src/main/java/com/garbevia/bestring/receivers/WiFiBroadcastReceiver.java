/*
 * Tracks Wi-Fi connectivity changes. Each broadcast is logged as a network event with the current
 * SSID and sets the WIFI status indicator to green or red. On reconnect it also starts the order,
 * voided-order and log upload services so that queued data is sent.
 */
package com.garbevia.bestring.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.enums.NetworkEventAction;
import com.garbevia.bestring.services.BatchedLogUploadService;
import com.garbevia.bestring.services.BatchedOrderUploadService;
import com.garbevia.bestring.services.VoidedOrderUploadService;
import com.garbevia.bestring.utils.IndicatorStatusTable;
import com.garbevia.bestring.utils.NetworkEventLogger;

import java.util.HashMap;
import java.util.Map;

public class WiFiBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = WiFiBroadcastReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to false, so a broadcast without this extra is handled as a connection rather
        // than a loss.
        boolean noConnectivity = intent.getBooleanExtra (ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        Log.d (TAG, "@@@@@@@@@@@@@@@@ WiFiBroadcastReceiver.onReceive: noConnectivity=" + noConnectivity + ", action=" + intent.getAction ());
        if (!noConnectivity) {
            // Log a WIFI_CONNECTED event.
            Map<String, Object> callingParams = new HashMap<String, Object> ();
            // The SSID is read when the broadcast is handled, not taken from the intent.
            callingParams.put ("ssid", BaseActivity.getWifiSSID ());
            NetworkEventLogger.log (context, NetworkEventAction.WIFI_CONNECTED, callingParams);

            // Green here and red in the other branch keep the WIFI indicator in step with the
            // latest broadcast.
            IndicatorStatusTable.update(IndicatorStatusTable.Indicator.WIFI, IndicatorStatusTable.IndicatorState.GREEN,
                    IndicatorStatusTable.IndicatorSource.WIFI_BROADCAST, "Wi-Fi connected", null);

            // Upload pending orders, voided orders and logs now that the connection is back.
            context.startService (new Intent (context, BatchedOrderUploadService.class));
            // Each connected broadcast issues these start requests again, even if the services are
            // already running.
            context.startService(new Intent(context, VoidedOrderUploadService.class));
            context.startService(new Intent(context, BatchedLogUploadService.class));
        } else {
            // Log a WIFI_DISCONNECTED event.
            Map<String, Object> callingParams = new HashMap<String, Object> ();
            callingParams.put ("ssid", BaseActivity.getWifiSSID ());
            // A disconnection only logs the event and turns the indicator red; no upload service
            // is started or stopped.
            NetworkEventLogger.log (context, NetworkEventAction.WIFI_DISCONNECTED, callingParams);

            IndicatorStatusTable.update(IndicatorStatusTable.Indicator.WIFI, IndicatorStatusTable.IndicatorState.RED,
                    IndicatorStatusTable.IndicatorSource.WIFI_BROADCAST, "Wi-Fi disconnected", null);
        }
    }
}
