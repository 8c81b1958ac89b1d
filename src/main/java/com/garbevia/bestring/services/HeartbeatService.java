/*
 * sendHeartbeat resets the three statuses to DOWN, sets pendingReplies to 3 and fires three
 * independent Volley requests. Each success or error callback marks its server and calls onReply,
 * which counts down. When the count reaches 0, onHeartbeatDone publishes the statuses to
 * BaseActivity, broadcasts and schedules the next check on the main looper. The counter is thus
 * both the completion barrier and the guard against overlapping checks.
 */
package com.garbevia.bestring.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.enums.ServerStatus;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.ServerHealthResponse;

/**
 * Checks that the three back-end servers answer: a HEAD of the POS services' and the cashless
 * server's health endpoint, and the order handler's health status. The outcome goes to
 * BaseActivity's server statuses and internet flag, and the BROADCAST_HEARTBEAT broadcast tells
 * the open screen to redraw its indicators. A check runs at every start and then every minute
 * while the service lives.
 */
public class HeartbeatService extends Service {
    private static final String TAG = HeartbeatService.class.getName();
    private static final String HEALTH_PATH = "/management/health";
    /**
     * One minute from the end of one check to the start of the next.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 60_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One instance, so removeCallbacks finds what was posted.
     */
    private final Runnable heartbeat = this::sendHeartbeat;

    /**
     * Replies still awaited in the current check; a start while it is above 0 starts no new check.
     */
    private int pendingReplies;
    /**
     * Statuses of the check in progress: they start at DOWN and only a successful reply raises one
     * to UP.
     */
    private ServerStatus posServicesStatus;
    private ServerStatus orderHandlerStatus;
    private ServerStatus cashlessServerStatus;
    /**
     * Read only by onHeartbeatDone.
     */
    private boolean destroyed;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sendHeartbeat();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacks(heartbeat);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendHeartbeat() {
        if (pendingReplies > 0) {
            return;
        }
        // A start between checks cancels the waiting one and checks at once.
        handler.removeCallbacks(heartbeat);

        // Reset before any request, so a server that fails in this check is reported DOWN rather
        // than keeping an earlier result.
        posServicesStatus = ServerStatus.DOWN;
        orderHandlerStatus = ServerStatus.DOWN;
        cashlessServerStatus = ServerStatus.DOWN;
        if (!NetworkUtils.hasNetworkConnection(this)) {
            // Offline: publish all three as DOWN at once and schedule the next check, with no
            // requests sent.
            onHeartbeatDone();
            return;
        }

        // Set before the requests are queued, so every callback finds the counter already at 3.
        pendingReplies = 3;
        VolleyManager.executeHeadRequest(getString(R.string.server_pos_services_url) + HEALTH_PATH,
                headers -> {
                    posServicesStatus = ServerStatus.UP;
                    onReply();
                },
                error -> {
                    Log.w(TAG, "POS services did not answer: " + error);
                    onReply();
                });
        // A GET with a parsed body rather than a HEAD, because the status field in the body
        // decides UP.
        VolleyManager.executeSingleTryGsonRequest(Request.Method.GET, getString(R.string.server_order_handler_url) + HEALTH_PATH,
                ServerHealthResponse.class,
                response -> {
                    // A reply without a recognised status counts as down.
                    if (response != null && response.status == ServerStatus.UP) {
                        orderHandlerStatus = ServerStatus.UP;
                    }
                    onReply();
                },
                error -> {
                    Log.w(TAG, "Order handler did not answer: " + error);
                    onReply();
                });
        VolleyManager.executeCashlessHeadRequest(getString(R.string.server_cashless_url) + HEALTH_PATH,
                headers -> {
                    cashlessServerStatus = ServerStatus.UP;
                    onReply();
                },
                error -> {
                    Log.w(TAG, "Cashless server did not answer: " + error);
                    onReply();
                });
    }

    private void onReply() {
        // With one callback per request, the count goes 3, 2, 1, 0 and onHeartbeatDone runs on the
        // last reply, whichever server sent it.
        pendingReplies--;
        if (pendingReplies == 0) {
            onHeartbeatDone();
        }
    }

    private void onHeartbeatDone() {
        // Static setters make the statuses readable from any screen before the broadcast asks the
        // open one to redraw.
        BaseActivity.setPosServicesStatus(posServicesStatus);
        BaseActivity.setOrderHandlerStatus(orderHandlerStatus);
        BaseActivity.setCashlessServerStatus(cashlessServerStatus);
        // Any server answering proves the way out of the local network works.
        BaseActivity.setInternetConnected(posServicesStatus == ServerStatus.UP
                || orderHandlerStatus == ServerStatus.UP
                || cashlessServerStatus == ServerStatus.UP);
        Log.d(TAG, "Heartbeat: POS services " + posServicesStatus + ", order handler " + orderHandlerStatus
                + ", cashless " + cashlessServerStatus);

        Intent intent = new Intent("com.garbevia.bestring.broadcast.BROADCAST_HEARTBEAT");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        // Publishing still happens after onDestroy; only rescheduling is suppressed.
        if (!destroyed) {
            handler.postDelayed(heartbeat, HEARTBEAT_INTERVAL_MS);
        }
    }
}
