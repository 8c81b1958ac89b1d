/*
 * Polls on the main looper: onStartCommand and the delayed refresh runnable enter
 * downloadCloudTabs, which reads the loaded menu from the ShoppingCart singleton and the ids from
 * shared preferences, then sends a Volley GET. The reply callback clears running, reconciles the
 * local table through replaceCloudTabs on the same thread and broadcasts; success and failure both
 * schedule the next attempt. The running and destroyed flags keep starts from overlapping a
 * request in flight and keep a destroyed service from rescheduling.
 */
package com.garbevia.bestring.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.garbevia.bestring.daos.CloudTabDao;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.cloudtabs.SummarizedCloudTab;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps the local cloud tab summaries (CLOUD_TAB) in step with the server for the loaded menu and
 * the location group: the server's list replaces the stored one, and CLOUD_TABS_COUNT tells the
 * menu and the tab list to reload. It downloads at every start, which the screens do after each
 * change they make to a cloud tab, and then every 30 seconds until no menu with cloud tabs is
 * loaded.
 */
public class CloudTabService extends Service {
    private static final String TAG = CloudTabService.class.getName();
    /**
     * Counted from the end of one request to the next, not at a fixed rate.
     */
    private static final long REFRESH_INTERVAL_MS = 30_000L;

    /**
     * The summaries of the cloud tabs of a menu in a location group.
     */
    static class SummarizedCloudTabsResponse extends FCSResponse<List<SummarizedCloudTab>> {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so removeCallbacks finds the instance that was posted.
     */
    private final Runnable refresh = this::downloadCloudTabs;

    /**
     * True while a download is in flight; a start meanwhile waits for its result.
     */
    private boolean running;
    /**
     * Set by onDestroy; late replies check it before touching the database or scheduling.
     */
    private boolean destroyed;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while a request is in flight returns at once, and that request's reply supplies
        // the data.
        downloadCloudTabs();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacks(refresh);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void downloadCloudTabs() {
        if (running) {
            return;
        }
        // Cancels a scheduled refresh so a start does not lead to two requests close together.
        handler.removeCallbacks(refresh);

        Menu menu = ShoppingCart.getInstance().getMenu();
        // With no menu, or one without tabs or cloud tabs, the loop ends: the service stops and a
        // later start begins it again.
        if (menu == null || !menu.isTabEnabled() || !menu.isCloudTabEnabled()) {
            stopSelf();
            return;
        }
        if (!NetworkUtils.hasNetworkConnection(this)) {
            // Offline: try again after the interval without setting running.
            handler.postDelayed(refresh, REFRESH_INTERVAL_MS);
            return;
        }

        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        final long menuId = menu.getId();
        final long locationGroupId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L);
        // Locale.US gives ASCII digits; the current time in timestamp makes every request URL
        // distinct, so a response cached for an earlier URL is not reused. Missing ids are sent as
        // 0.
        String url = String.format(Locale.US, "/api/v2/tabs?locationGroupId=%d&menuId=%d&tabletId=%d&timestamp=%d",
                locationGroupId, menuId, preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L),
                System.currentTimeMillis());

        running = true;
        VolleyManager.executeNewGsonRequest(Request.Method.GET, url, SummarizedCloudTabsResponse.class,
                response -> {
                    // Cleared before the destroyed check so a finished request does not leave the
                    // flag set.
                    running = false;
                    if (destroyed) {
                        return;
                    }
                    if (response.code == FCSResponse.Code.OK && response.content != null) {
                        // Runs on the main thread before the broadcast, so receivers reload rows
                        // that are already stored.
                        replaceCloudTabs(menuId, locationGroupId, response.content);
                        Intent intent = new Intent("com.garbevia.bestring.broadcast.CLOUD_TABS_COUNT");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    } else {
                        Log.e(TAG, "Unable to download the cloud tabs. Server message: " + response.message);
                    }
                    // Scheduled after both outcomes of the reply, so a server error keeps the loop
                    // going.
                    handler.postDelayed(refresh, REFRESH_INTERVAL_MS);
                },
                error -> {
                    running = false;
                    Log.e(TAG, "Unable to download the cloud tabs", error);
                    if (destroyed) {
                        return;
                    }
                    handler.postDelayed(refresh, REFRESH_INTERVAL_MS);
                });
    }

    /**
     * Stored tabs of the menu and location group that the server no longer has are deleted; the
     * server's tabs are stored over the local ones.
     */
    private void replaceCloudTabs(long menuId, long locationGroupId, List<SummarizedCloudTab> cloudTabs) {
        // A server tab missing its menu or group (0) gets the requested ones, so it is stored
        // under the pair the example query below looks up.
        Set<Long> serverIds = new HashSet<>();
        for (SummarizedCloudTab cloudTab : cloudTabs) {
            if (cloudTab.getMenuId() == 0) {
                cloudTab.setMenuId(menuId);
            }
            if (cloudTab.getLocationGroupId() == 0) {
                cloudTab.setLocationGroupId(locationGroupId);
            }
            serverIds.add(cloudTab.getId());
        }

        CloudTabDao cloudTabDao = new CloudTabDao(this);
        SummarizedCloudTab example = new SummarizedCloudTab();
        example.setMenuId(menuId);
        example.setLocationGroupId(locationGroupId);
        List<SummarizedCloudTab> closedTabs = new ArrayList<>();
        // The example carries the menu and group, selecting the stored tabs of this pair for
        // comparison with the server's ids.
        for (SummarizedCloudTab storedTab : cloudTabDao.findByExample(example)) {
            if (!serverIds.contains(storedTab.getId())) {
                closedTabs.add(storedTab);
            }
        }
        // Deletion comes before saving: stored ids 1, 2, 3 against server ids 2, 4 delete 1 and 3,
        // then store 2 and 4. An empty server list deletes every stored tab of the pair.
        cloudTabDao.deleteList(closedTabs);
        cloudTabDao.saveList(cloudTabs);
    }
}
