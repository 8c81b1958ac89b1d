/*
 * Runs a self-rescheduling download loop on the main looper. onStartCommand and the delayed
 * runnable both enter downloadCashlessTags, which builds a full or incremental URL from the stored
 * stamp and sends a Volley GET. A good reply is handed to the single-thread executor, which saves
 * tags and deletions and then posts onDownloadDone back to the main thread; failures call
 * onDownloadDone directly. onDownloadDone clears running and schedules the next download, so
 * running spans request and write together and the two-minute wait starts after the write ends.
 * The static savingToDB flag is read elsewhere through isSavingToDB.
 */
package com.garbevia.bestring.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.garbevia.bestring.daos.CashlessTagDao;
import com.garbevia.bestring.models.cashless.CashlessTag;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the location group's cashless tags (CASHLESS_TAG and their funds and tokens) on the tablet
 * so a scanned tag can be checked without the cashless server. The first download of a location
 * group brings every tag; later ones only what changed since the server's lastUpdate stamp of the
 * previous one, and the ids of the tags it deleted. A download runs at every start and then every
 * two minutes. While the tags are written, isSavingToDB() is true and BD_USAGE_CHANGE is broadcast
 * on each change of it.
 */
public class CashlessTagListService extends Service {
    private static final String TAG = CashlessTagListService.class.getName();
    /**
     * Counted from the end of one download and write to the start of the next, not at a fixed
     * rate.
     */
    private static final long DOWNLOAD_INTERVAL_MS = 120_000L;
    /**
     * Both keys are written together in one edit after a successful save, so a stored stamp always
     * comes with the group it was issued for.
     */
    private static final String PREF_LAST_UPDATE = "com.garbevia.bestring.pref.CASHLESS_TAGS_LAST_UPDATE";
    private static final String PREF_LAST_UPDATE_LOCATION_GROUP_ID = "com.garbevia.bestring.pref.CASHLESS_TAGS_LOCATION_GROUP_ID";

    /**
     * Gson target for the reply content: tags to store, ids removed on the server, and the stamp
     * to send next time; any of them is null when absent from the JSON.
     */
    static class CashlessTagsContent {
        private List<CashlessTag> tags;
        private List<Long> deletedTags;
        private String lastUpdate;
    }

    static class CashlessTagsResponse extends FCSResponse<CashlessTagsContent> {
    }

    /**
     * Static and volatile because it is written on the executor thread and read through
     * isSavingToDB with no instance at hand.
     */
    private static volatile boolean savingToDB = false;

    /**
     * onStartCommand runs on the main thread too, so scheduled downloads and starts enter
     * downloadCashlessTags on one thread and the flags need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so removeCallbacks matches the instance that was posted; a fresh method
     * reference would not match it.
     */
    private final Runnable download = this::downloadCashlessTags;
    /**
     * The tags are written off the main thread, one download at a time.
     */
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();

    /**
     * True from the request until the tags are written; a start meanwhile waits for that.
     */
    private boolean running;
    /**
     * Set in onDestroy so late replies neither write nor reschedule.
     */
    private boolean destroyed;

    public static boolean isSavingToDB() {
        return savingToDB;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start downloads at once unless a download is already in flight; START_STICKY has
        // the system recreate the service after it is killed, which restarts the loop.
        downloadCashlessTags();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set before the executor shuts down, so a write still running posts onDownloadDone, which
        // then stops without rescheduling.
        destroyed = true;
        handler.removeCallbacks(download);
        // shutdown lets a write already queued or running finish but accepts no new task; replies
        // arriving later are dropped by the destroyed check before reaching the executor.
        dbExecutor.shutdown();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void downloadCashlessTags() {
        // A download still requesting or writing absorbs this call; its onDownloadDone schedules
        // the next one.
        if (running) {
            return;
        }
        // Drops a pending scheduled run so an explicit start does not lead to two downloads in
        // quick succession.
        handler.removeCallbacks(download);

        final SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        final long locationGroupId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L);
        // With no location group configured (the key reads as 0) there is nothing to download, so
        // the service stops instead of polling.
        if (locationGroupId <= 0) {
            stopSelf();
            return;
        }
        if (!NetworkUtils.hasNetworkConnection(this)) {
            // Offline: try again after the interval without setting running, so a later start can
            // still download at once.
            handler.postDelayed(download, DOWNLOAD_INTERVAL_MS);
            return;
        }

        // A stamp of another location group does not apply: its first download brings every tag.
        String lastUpdate = preferences.getLong(PREF_LAST_UPDATE_LOCATION_GROUP_ID, 0L) == locationGroupId
                ? preferences.getString(PREF_LAST_UPDATE, null) : null;
        // Locale.US keeps the id in ASCII digits whatever the device locale; for group 42 the path
        // is /api/v1/locationGroups/42/cashlessTags.
        String url = String.format(Locale.US, "/api/v1/locationGroups/%d/cashlessTags", locationGroupId);
        if (lastUpdate != null) {
            // Uri.encode escapes everything outside the unreserved characters, so a stamp
            // containing ':' or '+' reaches the server unchanged.
            url += "?lastUpdate=" + Uri.encode(lastUpdate);
        }

        // Set just before the request so starts during the request or the write are ignored.
        running = true;
        VolleyManager.executeNewCashlessGsonRequest(Request.Method.GET, url, CashlessTagsResponse.class,
                response -> {
                    if (destroyed) {
                        return;
                    }
                    if (response.code == FCSResponse.Code.OK && response.content != null) {
                        final CashlessTagsContent content = response.content;
                        // Only the content is captured for the executor; onDownloadDone is posted
                        // back because running and the handler are handled on the main looper.
                        dbExecutor.execute(() -> {
                            saveCashlessTags(locationGroupId, content);
                            handler.post(this::onDownloadDone);
                        });
                    } else {
                        Log.e(TAG, "Unable to download the cashless tags. Server message: " + response.message);
                        // A refusal from the server is not retried early; the next attempt waits
                        // the normal interval.
                        onDownloadDone();
                    }
                },
                error -> {
                    Log.e(TAG, "Unable to download the cashless tags", error);
                    onDownloadDone();
                });
    }

    private void onDownloadDone() {
        // Cleared before the destroyed check so a finished download does not leave the flag set.
        running = false;
        if (destroyed) {
            return;
        }
        handler.postDelayed(download, DOWNLOAD_INTERVAL_MS);
    }

    /**
     * The stamp is kept only once the tags are written, so a failed write is downloaded again.
     */
    private void saveCashlessTags(long locationGroupId, CashlessTagsContent content) {
        // Broadcast before any DAO work, so listeners see the flag set for the whole write,
        // deletions included.
        setSavingToDB(true);
        try {
            CashlessTagDao cashlessTagDao = new CashlessTagDao(this);
            if (content.tags != null) {
                // A tag without a uid could never be scanned.
                List<CashlessTag> tags = new ArrayList<>();
                for (CashlessTag tag : content.tags) {
                    if (tag.getUid() != null) {
                        // Each kept tag gets the group it was downloaded for before it is stored.
                        tag.setLocationGroupId(locationGroupId);
                        tags.add(tag);
                    }
                }
                // An empty list still reaches saveList; when tags is null nothing is saved, but
                // deletions and the stamp still apply.
                cashlessTagDao.saveList(tags);
            }
            if (content.deletedTags != null && !content.deletedTags.isEmpty()) {
                // Deletion goes through entities carrying only the id, the one value the server
                // sends for a removed tag.
                List<CashlessTag> deletedTags = new ArrayList<>();
                for (Long id : content.deletedTags) {
                    CashlessTag tag = new CashlessTag();
                    tag.setId(id);
                    deletedTags.add(tag);
                }
                cashlessTagDao.deleteList(deletedTags);
            }
            // A null lastUpdate from the server removes the stored stamp, as putString with null
            // does, so the next download asks for every tag.
            getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit()
                    .putLong(PREF_LAST_UPDATE_LOCATION_GROUP_ID, locationGroupId)
                    .putString(PREF_LAST_UPDATE, content.lastUpdate)
                    .apply();
            // The counts are those of the reply, before tags without a uid were dropped.
            Log.i(TAG, "Cashless tags saved: " + (content.tags != null ? content.tags.size() : 0)
                    + ", deleted: " + (content.deletedTags != null ? content.deletedTags.size() : 0));
        } catch (Exception e) {
            // The error is logged and swallowed; the executor task still posts onDownloadDone, so
            // polling continues.
            Log.e(TAG, "Unable to save the cashless tags", e);
        } finally {
            // finally clears the flag and sends the second broadcast even after an exception.
            setSavingToDB(false);
        }
    }

    /**
     * The broadcast has no extras, so receivers read the new value through isSavingToDB;
     * setPackage keeps it within this app.
     */
    private void setSavingToDB(boolean saving) {
        savingToDB = saving;
        Intent intent = new Intent("com.garbevia.bestring.broadcast.BD_USAGE_CHANGE");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
