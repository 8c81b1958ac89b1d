/*
 * Runs three DownloadUtils downloads one after another. Each step starts from the previous step's
 * success callback, so the order users, menus, locations cannot change. One instance, created by
 * start, carries the activity, the ids, the listener and a shared progress dialog through the
 * chain. Every step's failures go to StepListener, which ends the chain without calling the
 * Listener. On the final success the preferences are written before the Listener is told.
 */
package com.garbevia.bestring.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.dialogs.UpdateRequiredDialog;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

/**
 * Downloads a location group's users, then its menus, then its locations, behind one progress
 * dialog. A step that fails closes the dialog, shows that step's error and ends the chain. After
 * the locations, as after a company login, the data timestamp is the one of this download and the
 * order counter restarts at 1; a server that requires a newer app gets the update dialog.
 */
public class LocationGroupDownload {

    /**
     * Called only on success; a failed step calls neither method.
     */
    public interface Listener {
        /** The users are stored; the menus download next. */
        void onUsersDownloaded();

        /** All three are stored. With updateRequired the update dialog is showing. */
        void onDownloadFinished(boolean updateRequired);
    }

    private final Activity activity;
    private final long companyId;
    private final long locationGroupId;
    private final Listener listener;
    private final String tag;
    private ProgressDialog progressDialog;

    private LocationGroupDownload(Activity activity, long companyId, long locationGroupId, Listener listener) {
        this.activity = activity;
        this.companyId = companyId;
        this.locationGroupId = locationGroupId;
        this.listener = listener;
        // The log tag is the calling activity's class name, so log lines appear under that screen.
        this.tag = activity.getClass().getName();
    }

    public static void start(Activity activity, long companyId, long locationGroupId, Listener listener) {
        // The instance is not returned; the caller follows progress only through Listener.
        new LocationGroupDownload(activity, companyId, locationGroupId, listener).downloadUsers();
    }

    private void downloadUsers() {
        showProgressDialog(R.string.dlg_progress_downloading_users);
        DownloadUtils.syncUsers(activity, companyId, locationGroupId, false, new StepListener(R.string.dialog_msg_users_fetch_error) {
            @Override
            public void onDownloadSuccessful(FCSResponse response) {
                // The Listener hears about the users before the menus request starts, while the
                // progress dialog is still up.
                listener.onUsersDownloaded();
                downloadMenus();
            }
        });
    }

    private void downloadMenus() {
        showProgressDialog(R.string.dlg_progress_downloading_menus);
        DownloadUtils.syncMenus(activity, companyId, locationGroupId, new StepListener(R.string.dialog_msg_menus_fetch_error) {
            @Override
            public void onDownloadSuccessful(FCSResponse response) {
                // Success with the menus goes straight on to the locations without telling the
                // Listener.
                downloadLocations();
            }
        });
    }

    private void downloadLocations() {
        showProgressDialog(R.string.dlg_progress_downloading_locations);
        DownloadUtils.syncLocations(activity, companyId, locationGroupId, new StepListener(R.string.dialog_msg_locations_fetch_error) {
            @Override
            public void onDownloadSuccessful(FCSResponse response) {
                // The progress dialog is closed before the preferences are written and the update
                // dialog may appear.
                dismissProgressDialog();
                SharedPreferences.Editor editor = activity.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Activity.MODE_PRIVATE).edit();
                editor.putString("com.garbevia.bestring.pref.TIMESTAMP", response.timestamp);
                // The counter goes back to 1 and the new timestamp is stored in one apply, which
                // writes in the background.
                editor.putLong("com.garbevia.bestring.pref.ORDER_COUNTER", 1);
                editor.apply();

                // When EmvSwipeReader.isWisePOSE() is true no update is ever required. Otherwise a
                // server minApkVersion of 540 requires one and 539 does not.
                boolean updateRequired = !EmvSwipeReader.isWisePOSE() && response.minApkVersion > 539;
                if (updateRequired) {
                    UpdateRequiredDialog.newInstance().show(activity.getFragmentManager(), "UpdateRequiredDialog");
                }
                // The Listener is called in both cases, after the update dialog has been shown if
                // it was needed.
                listener.onDownloadFinished(updateRequired);
            }
        });
    }

    /**
     * The failures of one step: the server's refusal shows the step's message, a network error
     * the usual Volley alert.
     */
    private abstract class StepListener implements DownloadUtils.DownloadListener {
        private final int errorMessageId;

        StepListener(int errorMessageId) {
            this.errorMessageId = errorMessageId;
        }

        @Override
        public void onDownloadError(FCSResponse response) {
            // The server refused this step; response.message is only logged, and the alert shows
            // the step's own message.
            Log.e(tag, "Server message: " + response.message);
            dismissProgressDialog();
            DialogHelper.showOKAlert(activity, errorMessageId, R.string.dialog_title_fetch_location_groups_error);
        }

        @Override
        public void onDownloadError(VolleyError error) {
            Log.e(tag, error.toString());
            dismissProgressDialog();
            // The alert title is picked from the error's class.
            DialogHelper.showVolleyError(activity, error);
        }
    }

    /**
     * One dialog is reused by every step; nothing is shown once the activity is going away.
     */
    private void showProgressDialog(int messageId) {
        // When the first step starts on a closing activity, progressDialog stays null, and
        // dismissProgressDialog allows for that.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            if (progressDialog == null) {
                // Created once with an empty message; later steps only swap the message in the
                // same dialog.
                progressDialog = DialogHelper.getProgressDialog(activity, "");
            }
            progressDialog.setMessage(DialogHelper.getSpannableForDialog(activity, messageId));
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        // Any exception from dismiss is printed and swallowed, so a step that ends after the
        // window is gone still goes on to its alert or callback.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
