/*
 * Sends queued order voids to the server one at a time from VoidedOrderDao. executeNext peeks the
 * head, guards with mRunning and sends a PUT; the callbacks call onSuccess, onFailure or
 * onServerRejection, which re-enter executeNext. A void counts as done only when the envelope is
 * OK, content is present and the payment result is APPROVED; then its queue row is deleted and the
 * matching historical order is marked VOID_SENT. Failures rotate voids to the end of the queue
 * until the first failed void comes round again. onDestroy arms a five-minute alarm while voids
 * remain, and onCreate cancels it.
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.daos.VoidedOrderDao;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.enums.ProcessedPaymentResult;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.VoidedOrder;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.utils.OrderErrorHandler;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.VoidOrderResponse;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class VoidedOrderUploadService extends Service {
    private static final String TAG = "com.garbevia.bestring.services.VoidedOrderUploadService";
    private VoidedOrderDao dao;
    /**
     * Void whose request is in flight. It is set by executeNext and read by every callback and by
     * the move-to-end step.
     */
    private VoidedOrder currentOrder;
    /**
     * First void to fail since the last success, or null. onFailure compares order ids with it to
     * detect a full rotation, and only onSuccess clears it.
     */
    private VoidedOrder firstNonProcessedOrder;
    /**
     * True while a request is outstanding. executeNext returns at once while it is set, so only
     * one void is sent at a time.
     */
    private boolean mRunning;

    public void onCreate() {
        super.onCreate();
        this.dao = new VoidedOrderDao(this);
        this.mRunning = false;

        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        // Cancels the retry alarm an earlier instance may have set in onDestroy. The intent and
        // request code match the ones getPendingIntent builds.
        alarmManager.cancel(getPendingIntent());
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start command only kicks the loop. It does nothing while a request is outstanding.
        executeNext();
        return START_STICKY;
    }

    public void onDestroy() {
        // A retry is scheduled only while voids remain: 1000 * 60 * 5 = 300000 ms ahead in
        // wall-clock time. RTC does not wake the device, so a sleeping device gets the alarm when
        // it next wakes.
        if (dao.getBatchedVoidsCount() > 0) {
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

        final Intent intent = new Intent(this, VoidedOrderUploadService.class);
        return PendingIntent.getService(this, 0, intent, flags);
    }

    private void executeNext() {
        if (this.mRunning) {
            return;
        }

        // No network or an empty queue ends the run.
        if (!NetworkUtils.hasNetworkConnection(this) ||
            dao.getBatchedVoidsCount() <= 0) {
            stopSelf();
            return;
        }

        // peek reads the head without removing it. The row leaves the queue only through onSuccess
        // or the move-to-end step.
        this.currentOrder = dao.peek();
        if (this.currentOrder == null) {
            stopSelf();
            return;
        }

        this.mRunning = true;
        Log.i(TAG, "Sending voided order with id: " + this.currentOrder.getOrderId());

        Gson gson = new Gson();
        Map<String, Object> params = new HashMap<>();
        // The body holds the order id, a batch flag of true, the void reason as its enum ordinal,
        // and the stored order. Because the ordinal is sent, reordering that enum changes the
        // value the server receives.
        params.put("orderId", this.currentOrder.getOrderId());
        params.put("batch", true);
        params.put("reason", this.currentOrder.getVoidReason().ordinal());

        // The stored JSON is parsed into an Order so that a missing send type can be filled in as
        // BATCHED; a send type already present is kept. If parsing yields null, null is sent as
        // the order.
        Order order = gson.fromJson(this.currentOrder.getOrderJson(), Order.class);
        if (order != null) {
            if (order.getSendType() == null) {
                order.setSendType(Order.SendType.BATCHED);
            }
        }

        params.put("order", order);

        VolleyManager.executeOrderServerRequest(
            Request.Method.PUT,
            "/api/v1/orders/void",
            VoidOrderResponse.class,
            params,
            new Response.Listener<VoidOrderResponse>() {
                @Override
                public void onResponse(VoidOrderResponse response) {
                    // Every outcome other than OK with content and APPROVED goes to onFailure, so
                    // a declined void is retried through the rotation rather than dropped.
                    if (response.code == FCSResponse.Code.OK) {
                        if (response.content != null) {
                            if (response.content.getPaymentResult() == ProcessedPaymentResult.APPROVED) {
                                VoidedOrderUploadService.this.onSuccess();
                            } else {
                                Log.e(TAG, "Server message: " + response.content.getResultMessage());
                                VoidedOrderUploadService.this.onFailure();
                            }
                        } else {
                            Log.e(TAG, "Server message: " + response.message);
                            VoidedOrderUploadService.this.onFailure();
                        }
                    } else {
                        Log.e(TAG, "Server message: " + response.message);
                        VoidedOrderUploadService.this.onFailure();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError networkResponse) {
                    Log.e(TAG, networkResponse.toString());
                    // Only HTTP 400 counts as a rejection of this void. Other errors, including
                    // ones with no networkResponse, go through the retry rotation.
                    if (networkResponse.networkResponse != null && networkResponse.networkResponse.statusCode == 400) {
                        VoidedOrderUploadService.this.onServerRejection(networkResponse);
                    } else {
                        VoidedOrderUploadService.this.onFailure();
                    }
                }
            });
    }

    private void onSuccess() {
        // The queue row is deleted first, so the void is not resent even if no historical order
        // matches.
        this.dao.delete(currentOrder);

        // Update the status of the corresponding historical order to indicate its successful sending
        HistoricalOrder exampleHistoricalOrder = new HistoricalOrder();
        exampleHistoricalOrder.setOrderId(currentOrder.getOrderId());
        HistoricalOrderDao historicalOrderDao = new HistoricalOrderDao(this);
        // The example object carries only the order id, so the lookup matches on that id.
        HistoricalOrder historicalOrder = historicalOrderDao.findOneByExample(exampleHistoricalOrder);
        if (historicalOrder != null) {
            historicalOrder.setStatus(OrderStatus.VOID_SENT);
            historicalOrderDao.update(historicalOrder);
        }

        mRunning = false;
        this.currentOrder = null;
        this.firstNonProcessedOrder = null;
        this.executeNext();
    }

    private void onFailure() {
        this.mRunning = false;

        // With one void or none left there is nothing to rotate past, so the run stops. Example:
        // queue A, B. A fails, is remembered and moved behind B; B fails and is moved; A fails
        // again, matches, and the service stops.
        if (dao.getBatchedVoidsCount() > 1) {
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
     * Move order to end removes the order and re-inserts it to place it at the end.
     * To do this, it sets the id to 0, to be treated as a new transaction for the
     * save function
     */
    private void moveOrderToEndAndContinue() {
        // The delete uses a separate object that carries only the old id, because the current
        // void's id is zeroed before save.
        VoidedOrder deleteTransaction = new VoidedOrder();
        deleteTransaction.setId(this.currentOrder.getId());

        // Zeroing the id must happen before save, because the zero id is what makes save insert a
        // new row instead of touching the old one.
        this.currentOrder.setId(0L);
        try {
            // A SQLite error from either call is logged and sent to Crashlytics, and the loop
            // continues either way.
            this.dao.delete(deleteTransaction);
            this.dao.save(this.currentOrder);
        } catch (SQLiteException e) {
            Log.e(TAG, "Move transaction to end failed, could not save it");
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        }

        this.executeNext();
    }

    private void onServerRejection(VolleyError volleyError) {
        // OrderErrorHandler receives the DAO's markAsOrderError as the action to apply to the
        // current void. firstNonProcessedOrder is left as it is.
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
