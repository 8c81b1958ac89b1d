/*
 * Uploads queued orders to the server one at a time, taking each from the head of the
 * BatchedOrderDao queue, until the queue is empty, the network is gone, or every remaining order
 * has failed once in a row. executeNext peeks an order, sets mRunning so only one request is in
 * flight, and POSTs its stored JSON. The callbacks route to onSuccess, onFailure or
 * onServerRejection; each clears mRunning and, unless it stops the service, calls executeNext
 * again. firstNonProcessedOrder remembers the first order that failed since the last success, so
 * failures rotate orders to the end of the queue until that order comes round again. onDestroy
 * arms a five-minute alarm back to this service while rows remain, and onCreate cancels it.
 */
package com.garbevia.bestring.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.models.BatchedOrder;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.utils.OrderErrorHandler;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.GenericResponse;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class BatchedOrderUploadService extends Service {
    private static final String TAG = "com.garbevia.bestring.services.BatchedOrderUploadService";
    private BatchedOrderDao dao;
    /**
     * Order whose request is in flight. executeNext sets it and every callback reads it, so it
     * must not change until the callback has run.
     */
    private BatchedOrder currentOrder;
    /**
     * First order to fail since the last success, or null. onFailure compares each failing order's
     * id with it to tell when the rotation has gone all the way round, and only onSuccess clears
     * it.
     */
    private BatchedOrder firstNonProcessedOrder;
    /**
     * True while a request is outstanding. executeNext returns at once while it is set, so
     * repeated start commands cannot send a second order in parallel.
     */
    private boolean mRunning;

    public void onCreate() {
        super.onCreate();
        this.dao = new BatchedOrderDao(this);
        this.mRunning = false;

        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        // Cancels any retry alarm set by an earlier instance's onDestroy. getPendingIntent builds
        // the same explicit intent with request code 0, so it matches that alarm.
        alarmManager.cancel(getPendingIntent());
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start command only kicks the loop. While a request is outstanding, the call does
        // nothing.
        executeNext();
        return START_STICKY;
    }

    public void onDestroy() {
        // A retry is scheduled only when orders remain. 1000 * 60 * 5 = 300000 ms, five minutes
        // ahead in wall-clock time. RTC does not wake the device, so a sleeping device gets the
        // alarm when it next wakes.
        if (dao.getBatchedOrdersCount() > 0) {
            long in5minutes = System.currentTimeMillis() + (1000 * 60 * 5);
            AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, in5minutes, getPendingIntent());
        }

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private PendingIntent getPendingIntent() {
        int flags = 0;
        // FLAG_IMMUTABLE exists from API 23 onward; older releases pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags = PendingIntent.FLAG_IMMUTABLE;

        final Intent intent = new Intent(this, BatchedOrderUploadService.class);
        return PendingIntent.getService(this, 0, intent, flags);
    }

    private void executeNext() {
        if (this.mRunning) {
            return;
        }

        // No network or an empty queue ends the run, and onDestroy then re-arms the alarm if rows
        // are left.
        if (!NetworkUtils.hasNetworkConnection(this) ||
            dao.getBatchedOrdersCount() <= 0) {
            stopSelf();
            return;
        }

        // peek reads the head without removing it. The row stays queued until onSuccess deletes it
        // or a failure moves it.
        this.currentOrder = dao.peek();
        if (this.currentOrder == null) {
            stopSelf();
            return;
        }

        mRunning = true;
        Log.i(TAG, "Sending batched order with id: " + this.currentOrder.getOrderId());
        VolleyManager.executeOrderServerRequest(
            Request.Method.POST,
            "/api/v2/orders",
            GenericResponse.class,
            this.currentOrder.getOrderJson(),
            response -> {
                // A reply whose envelope code is not OK is handled as an ordinary failure and
                // enters the retry rotation.
                if (response.code == FCSResponse.Code.OK) {
                    this.onSuccess();
                } else {
                    Log.e(TAG, "Server message: " + response.message);
                    this.onFailure();
                }
            },
            networkResponse -> {
                Log.e(TAG, networkResponse.toString());
                // Only HTTP 400 counts as a rejection of this order. Any other error, including
                // one with no networkResponse at all, goes through the retry rotation.
                if (networkResponse.networkResponse != null && networkResponse.networkResponse.statusCode == 400) {
                    this.onServerRejection(networkResponse);
                } else {
                    this.onFailure();
                }
            });
    }

    private void onSuccess() {
        // The queue row is deleted before the history lookup, so the order is not resent even if
        // no historical order matches.
        this.dao.delete(currentOrder);

        // Update the status of the corresponding historical order
        // to indicate its successful sending
        HistoricalOrderDao historicalOrderDao = new HistoricalOrderDao(this);
        HistoricalOrder exampleHistoricalOrder = new HistoricalOrder();
        exampleHistoricalOrder.setOrderId(currentOrder.getOrderId());
        // The example object carries only the order id, so the lookup matches on that id.
        HistoricalOrder historicalOrder = historicalOrderDao.findOneByExample(exampleHistoricalOrder);
        if (historicalOrder != null) {
            historicalOrder.setStatus(OrderStatus.SENT);
            historicalOrderDao.update(historicalOrder);
        }

        mRunning = false;
        this.currentOrder = null;
        this.firstNonProcessedOrder = null;
        this.executeNext();
    }

    private void onFailure() {
        this.mRunning = false;

        // With one order or none left there is nothing to rotate past, so the run stops. Example:
        // queue A, B, C. A fails, is remembered and moved to the end; B and C fail and are moved;
        // A fails again, matches, and the service stops.
        if (dao.getBatchedOrdersCount() > 1) {
            if (this.firstNonProcessedOrder == null) {
                // If it's the first time we fail, then move this order
                // to the end of the list
                this.firstNonProcessedOrder = this.currentOrder;
                this.moveOrderToEndAndContinue();
                return;
            }

            if (this.firstNonProcessedOrder.getOrderId().equals(currentOrder.getOrderId())) {
                // We are back at the first order that failed, so every order has been tried;
                // stop the service for now
                this.stopSelf();
                return;
            }

            // If it's not the first order on the list then move it towards the end
            this.moveOrderToEndAndContinue();
        } else {
            // Here, we only have 0 or 1 orders, so we can stop the service for now
            this.stopSelf();
        }
    }

    /**
     * Moves the current order to the end of the queue and continues with the next one.
     */
    private void moveOrderToEndAndContinue() {
        try {
            // A SQLite error is only logged and sent to Crashlytics, and executeNext still runs.
            this.dao.moveOrderToEnd(this.currentOrder);
        } catch (SQLiteException e) {
            Log.e(TAG, "Move transaction to end failed, could not save it");
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        }

        this.executeNext();
    }

    private void onServerRejection(VolleyError volleyError) {
        // OrderErrorHandler receives the DAO's markAsOrderError as the action to apply to the
        // current order. firstNonProcessedOrder is left as it is.
        OrderErrorHandler.handleServerRejection(
            this,
            this.currentOrder,
            this.dao::markAsOrderError,
            volleyError
        );
        // mRunning must be cleared before executeNext, or that call would return at once and the
        // queue would stall.
        mRunning = false;
        this.executeNext();
    }

}
