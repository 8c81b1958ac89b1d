/*
 * Starts and a delayed runnable on the main looper call downloadDeclinedCards, which needs both
 * the company and the location group ids, requests the group's declined cards through Volley and
 * hands a good list to a single-thread executor. The executor filters and saves the cards, then
 * posts onDownloadDone back to the main thread, which clears running and schedules the next run.
 * Errors skip the executor and go straight to onDownloadDone. The static savingToDB flag reaches
 * readers elsewhere through isSavingToDB.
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
import com.garbevia.bestring.daos.CreditCardDao;
import com.garbevia.bestring.enums.CreditCardStatus;
import com.garbevia.bestring.models.CreditCard;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Brings the cards declined anywhere in the location group into CREDIT_CARD, so that every tablet
 * of the group refuses them up front (CreditCardUtils.findCreditCard), not only the tablet that
 * saw the decline. A download runs at every start and then every five minutes. While the cards
 * are written, isSavingToDB() is true and BD_USAGE_CHANGE is broadcast on each change of it.
 */
public class CreditCardInfoService extends Service {
    private static final String TAG = CreditCardInfoService.class.getName();
    /**
     * Five minutes, counted from the end of one download and save to the start of the next.
     */
    private static final long DOWNLOAD_INTERVAL_MS = 300_000L;

    /**
     * Gson type for a reply whose content is the list of cards.
     */
    static class CreditCardsResponse extends FCSResponse<List<CreditCard>> {
    }

    /**
     * Static and volatile: written on the executor thread, read anywhere through isSavingToDB.
     */
    private static volatile boolean savingToDB = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One instance, so removeCallbacks matches what was posted.
     */
    private final Runnable download = this::downloadDeclinedCards;
    /**
     * Saves run one after another on one thread; running already keeps two downloads from
     * overlapping.
     */
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();

    /**
     * True from the request until the cards are written; a start meanwhile waits for that.
     */
    private boolean running;
    /**
     * Set in onDestroy so late replies and finished saves do not reschedule.
     */
    private boolean destroyed;

    public static boolean isSavingToDB() {
        return savingToDB;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        downloadDeclinedCards();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacks(download);
        // shutdown lets a running save finish; the onDownloadDone it posts sees destroyed and
        // stops.
        dbExecutor.shutdown();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void downloadDeclinedCards() {
        // Absorbs starts while a request or save is in progress.
        if (running) {
            return;
        }
        // Cancels the scheduled run so a start does not cause a second request soon after.
        handler.removeCallbacks(download);

        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        final long companyId = preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0L);
        final long locationGroupId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L);
        // Both ids go into the URL; with either missing (read as 0) the service stops instead of
        // polling.
        if (companyId <= 0 || locationGroupId <= 0) {
            stopSelf();
            return;
        }
        if (!NetworkUtils.hasNetworkConnection(this)) {
            // Offline: try again after the interval; running stays false.
            handler.postDelayed(download, DOWNLOAD_INTERVAL_MS);
            return;
        }

        running = true;
        // %s formats the enum through toString, which gives its name unless the enum overrides it;
        // Locale.US keeps the ids in ASCII digits.
        String url = String.format(Locale.US, "/api/v2/companies/%d/creditCards?locationGroupId=%d&status=%s",
                companyId, locationGroupId, CreditCardStatus.DECLINED);
        VolleyManager.executeNewGsonRequest(Request.Method.GET, url, CreditCardsResponse.class,
                response -> {
                    // After onDestroy the reply is dropped with no save and no reschedule.
                    if (destroyed) {
                        return;
                    }
                    if (response.code == FCSResponse.Code.OK && response.content != null) {
                        final List<CreditCard> creditCards = response.content;
                        // The save leaves the main thread; onDownloadDone is posted back because
                        // running and the handler are handled there.
                        dbExecutor.execute(() -> {
                            saveCreditCards(locationGroupId, creditCards);
                            handler.post(this::onDownloadDone);
                        });
                    } else {
                        Log.e(TAG, "Unable to download the declined cards. Server message: " + response.message);
                        // A refusal from the server waits the normal interval before the next try.
                        onDownloadDone();
                    }
                },
                error -> {
                    Log.e(TAG, "Unable to download the declined cards", error);
                    onDownloadDone();
                });
    }

    private void onDownloadDone() {
        // Cleared before the destroyed check so a finished download does not leave it set.
        running = false;
        if (destroyed) {
            return;
        }
        handler.postDelayed(download, DOWNLOAD_INTERVAL_MS);
    }

    /**
     * A card the tablet already has is replaced, keeping one row per card. A card missing a part
     * of what identifies it is left out.
     */
    private void saveCreditCards(long locationGroupId, List<CreditCard> creditCards) {
        // A kept card gets the group id and, when the server sent no status, DECLINED, matching
        // the status the request filtered on.
        List<CreditCard> completeCards = new ArrayList<>();
        for (CreditCard creditCard : creditCards) {
            if (creditCard.getFirstSix() == null || creditCard.getLastFour() == null
                    || creditCard.getExpiryMonth() == null || creditCard.getExpiryYear() == null) {
                continue;
            }
            creditCard.setLocationGroupId(locationGroupId);
            if (creditCard.getStatus() == null) {
                creditCard.setStatus(CreditCardStatus.DECLINED);
            }
            completeCards.add(creditCard);
        }
        // With nothing to save, the flag and both broadcasts are skipped, so listeners see no
        // change for an empty or fully filtered reply.
        if (completeCards.isEmpty()) {
            return;
        }
        // The flag brackets only the DAO call, so each pair of BD_USAGE_CHANGE broadcasts
        // surrounds one write.
        setSavingToDB(true);
        try {
            new CreditCardDao(this).saveList(completeCards);
            Log.i(TAG, "Declined cards saved: " + completeCards.size());
        } catch (Exception e) {
            // Errors are logged and swallowed; the caller still posts onDownloadDone, so polling
            // continues.
            Log.e(TAG, "Unable to save the declined cards", e);
        } finally {
            // finally clears the flag and broadcasts again even after an exception.
            setSavingToDB(false);
        }
    }

    /**
     * No extras are sent; receivers read isSavingToDB. setPackage keeps the broadcast within this
     * app.
     */
    private void setSavingToDB(boolean saving) {
        savingToDB = saving;
        Intent intent = new Intent("com.garbevia.bestring.broadcast.BD_USAGE_CHANGE");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
