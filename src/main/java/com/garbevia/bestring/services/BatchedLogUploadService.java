package com.garbevia.bestring.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.garbevia.bestring.daos.BatchedLogDao;
import com.garbevia.bestring.enums.LogType;
import com.garbevia.bestring.models.BatchedLog;
import com.garbevia.bestring.models.TabletStatusReport;
import com.garbevia.bestring.utils.HelpRequestBuilder;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.utils.SlackHelpNotifier;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.GenericResponse;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Drains the {@link BatchedLog} queue.
 *
 * <p>Every row is JSON of a {@link TabletStatusReport}, so the whole batch goes to the server in a
 * single HTTP round trip.
 *
 * <h3>Submission contract</h3>
 *
 * <p>A batch is POSTed to {@code /api/v2/logs} and is deleted <b>only</b> on a server envelope of
 * {@code FCSResponse.Code.OK}. A network failure leaves the rows in place to be retried later.
 *
 * <h3>Batch sizing</h3>
 *
 * <p>When the server declines a batch, each refusal halves the next fetch (see
 * {@link #onServerRejection}) until the single row the server will not accept is found and dropped.
 * The limit returns to the default on the first acceptance.
 */
public class BatchedLogUploadService extends Service {
    /**
     * Log tag is the fully qualified class name.
     */
    private static final String TAG = BatchedLogUploadService.class.getCanonicalName();
    private static final int DEFAULT_BATCH = 20;

    /**
     * Maximum random delay before an upload pass runs.
     */
    private static final long DRAIN_JITTER_MAX_MS = 10_000;

    private final Handler startHandler = new Handler(Looper.getMainLooper());
    private final Runnable drainRunnable = this::executeNext;

    /**
     * Lowered by onServerRejection and reset to DEFAULT_BATCH after any accepted batch or dropped
     * row.
     */
    private int batchLimit = DEFAULT_BATCH;
    private BatchedLogDao dao;
    /**
     * True while a batch is in flight. executeNext returns early while it is set, so a second
     * start cannot send an overlapping batch.
     */
    private boolean mRunning;
    private List<BatchedLog> currentLogs;
    private List<TabletStatusReport> currentReports;

    @Override
    public void onCreate() {
        super.onCreate();
        dao = new BatchedLogDao(this);
        mRunning = false;

        // Cancels a restart alarm left by an earlier onDestroy. The same intent and request code 0
        // identify that PendingIntent.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restart the jittered timer instead of stacking one on top of every previous call.
        startHandler.removeCallbacks(drainRunnable);
        // Math.random() is in [0, 1), so the delay runs from 0 to just under 10 000 ms.
        startHandler.postDelayed(drainRunnable, (long) (Math.random() * DRAIN_JITTER_MAX_MS));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Rows remain after a network failure or a stop, so a restart is set 5 minutes (300 000
        // ms) ahead. RTC does not wake a sleeping device, so the restart can run later.
        if (dao.getBatchedLogsCount() > 0) {
            long in5minutes = System.currentTimeMillis() + (1000 * 60 * 5);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }

        final Intent intent = new Intent(this, BatchedLogUploadService.class);
        return PendingIntent.getService(this, 0, intent, flags);
    }

    private void executeNext() {
        if (mRunning) {
            return;
        }

        // Without a network the rows stay queued, and onDestroy arranges the retry.
        if (!NetworkUtils.hasNetworkConnection(this)) {
            stopSelf();
            return;
        }

        // Fetches at most batchLimit rows, so a narrowed limit takes effect on this fetch.
        this.currentLogs = dao.findN(this.batchLimit);

        if (this.currentLogs == null || this.currentLogs.size() <= 0) {
            stopSelf();
            return;
        }

        mRunning = true;
        Gson gson = new Gson();

        // Each row is already JSON of a TabletStatusReport, so the batch becomes one JSON array.
        List<TabletStatusReport> reports = new ArrayList<>();
        for (BatchedLog batchedLog : this.currentLogs) {
            reports.add(gson.fromJson(batchedLog.getJson(), TabletStatusReport.class));
        }
        this.currentReports = reports;

        VolleyManager.executeNewGsonRequest(
                Request.Method.POST,
                "/api/v2/logs",
                GenericResponse.class,
                reports,
                response -> {
                    // Any envelope code other than OK counts as a refusal and narrows the batch.
                    // Transport errors go to onFailure and keep the rows.
                    if (response.code == FCSResponse.Code.OK) {
                        onSuccess();
                    } else {
                        Log.e(TAG, "Server message: " + response.message);
                        onServerRejection();
                    }
                },
                networkResponse -> {
                    Log.e(TAG, networkResponse.toString());
                    onFailure();
                });
    }

    private void onSuccess() {
        // Help requests are dispatched only once the server has accepted the batch.
        deliverHelpRequests(this.currentReports);

        // Rows are deleted only after the help requests have been handed off. Deleting the whole
        // fetched list is what lets the next findN move on.
        this.dao.deleteList(this.currentLogs);
        this.batchLimit = DEFAULT_BATCH;
        mRunning = false;
        this.currentLogs = null;
        this.currentReports = null;
        executeNext();
    }

    /**
     * Posts any queued {@code USER_HELP_REQUEST} to Slack.
     * Only called after the server has accepted the whole batch.
     */
    private void deliverHelpRequests(List<TabletStatusReport> reports) {
        if (reports == null) {
            return;
        }

        Gson gson = new Gson();
        for (TabletStatusReport report : reports) {
            if (report == null || report.getEventType() != LogType.USER_HELP_REQUEST) {
                continue;
            }
            // Each report is parsed and posted in its own try, so one malformed payload stops
            // neither the others nor the deletion that follows.
            try {
                HelpRequestBuilder.HelpRequestPayload payload = gson.fromJson(
                        report.getEventTabletMessage(),
                        HelpRequestBuilder.HelpRequestPayload.class
                );
                SlackHelpNotifier.postAsync(this, payload);
            } catch (Exception e) {
                Log.w(TAG, "Failed to deliver queued help request to Slack", e);
            }
        }
    }

    /**
     * The server declined the batch. Find the row it will not accept rather than blocking the queue
     * behind it.
     *
     * <p>A multi-row batch is not identifiable from the single envelope the server returns, so each
     * refusal halves the next batch, and a refused single row is dropped. The limit is not
     * permanently pinned to 1 — it returns to the default as soon as anything is accepted.
     */
    private void onServerRejection() {
        // Halving example: 20 refused → 10 → 5 → 2 → 1. A refused single row is deleted and the
        // limit goes back to 20. With no batch held, refused is 0 and the service stops.
        int refused = (this.currentLogs == null) ? 0 : this.currentLogs.size();
        mRunning = false;

        if (refused > 1) {
            // Retry with half as many rows to narrow down the refused one.
            this.batchLimit = Math.max(1, refused / 2);
            Log.w(TAG, "Batch of " + refused + " refused; narrowing to " + this.batchLimit
                    + " to find the row the server will not accept");
            this.currentLogs = null;
            this.currentReports = null;
            executeNext();
            return;
        }
        if (refused == 1) {
            BatchedLog rejected = this.currentLogs.get(0);
            Log.e(TAG, "Dropping a log the server will not accept, so the queue can drain: "
                    + rejected.getJson());
            this.dao.deleteList(this.currentLogs);
            this.batchLimit = DEFAULT_BATCH;
            this.currentLogs = null;
            this.currentReports = null;
            executeNext();
            return;
        }

        // No batch was held, so there is nothing to narrow or drop.
        stopSelf();
    }

    /**
     * Rows are left untouched. Because they still count in onDestroy, a retry alarm is set.
     */
    private void onFailure() {
        mRunning = false;
        stopSelf();
    }
}
