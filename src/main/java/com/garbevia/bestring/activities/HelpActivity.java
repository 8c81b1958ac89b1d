/*
 * Shows a help screen where the user types a message, then sends it at the same time to a Slack
 * webhook and to the /api/v5/endUserHelp endpoint. The Slack payload is a text header of device
 * and account details followed by the message. The API request carries IDs read from preferences
 * plus a JSON blob of reader, RFID, Wi-Fi, GPS and tag-count state. submitBoth gives both senders
 * callbacks that share two atomic counters. Each sender runs its completion callback once, running
 * the failure callback first if it failed, and whichever sender finishes second calls
 * handleBothCompleted.
 */
package com.garbevia.bestring.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.CashlessTagDao;
import com.garbevia.bestring.models.EndUserHelpRequest;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.webservices.VolleyHelper;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.EndUserHelpResponse;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.garbevia.tools.devices.impl.RFIDPeripheral;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HelpActivity extends BaseActivity {

    private static final String TAG = HelpActivity.class.getCanonicalName();

    @BindView(R.id.btn_submit)
    Button btnSubmit;

    @BindView(R.id.et_message)
    EditText editText;

    /**
     * A single client for the activity, reused by every Slack post; those calls run on threads
     * started in submitToSlack.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_help;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_back_only;
    }

    @Override
    protected void buildScreen() {
        // Fills btnSubmit and editText and wires clicks to onSubmitClick; every other method here
        // reads these fields.
        ButterKnife.bind(this);
        screenTitle.setText(R.string.help_screen_title);
    }

    @OnClick(R.id.btn_submit)
    void onSubmitClick() {
        // The Slack text is built here on the UI thread, so editText is read before any background
        // work starts.
        String message = build();
        submitBoth(message);
    }

    private String build() {
        // Produces lines such as "*Asset ID*: A12". A missing preference gives an empty string, so
        // the line still appears as "*Asset ID*: ". The typed text goes last, with no trailing
        // newline.
        StringBuilder message = new StringBuilder().append("*End User Help*").append('\n');
        SharedPreferences prefs = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String assetId = prefs.getString("com.garbevia.bestring.pref.ASSET_ID", "");
        String locationName = prefs.getString("com.garbevia.bestring.pref.LOCATION_NAME", "");
        String companyName = prefs.getString("com.garbevia.bestring.pref.COMPANY_NAME", "");
        String clerkName = prefs.getString("com.garbevia.bestring.pref.USER_NAME", "");
        message.append("*Device ID*: ").append(androidId).append('\n');
        message.append("*Asset ID*: ").append(assetId).append('\n');
        message.append("*Location Name*: ").append(locationName).append('\n');
        message.append("*Company Name*: ").append(companyName).append('\n');
        message.append("*Clerk Name*: ").append(clerkName).append('\n');
        message.append(editText.getText());
        return message.toString();
    }

    private void submitBoth(String message) {
        btnSubmit.setEnabled(false);
        ProgressDialog progressDialog = DialogHelper.showProgressDialog(this, "Submitting");
        // The callbacks capturing these counters can run on the Slack worker thread and on
        // whatever thread VolleyManager uses, hence atomics. Each sender increments completedCount
        // exactly once. The call that brings it to 2 reports, and the result is a success only if
        // failureCount is still 0.
        AtomicInteger completedCount = new AtomicInteger(0);
        AtomicInteger failureCount = new AtomicInteger(0);
        submitToSlack(message,
                () -> {
                    // Example: the API succeeds first and the count becomes 1, so nothing happens.
                    // Slack then fails and failureCount becomes 1 before its completion callback
                    // runs, so the count reaches 2 and handleBothCompleted receives false.
                    if (completedCount.incrementAndGet() == 2) {
                        handleBothCompleted(progressDialog, failureCount.get() == 0);
                    }
                },
                failureCount::incrementAndGet);
        submitToApi(
                () -> {
                    if (completedCount.incrementAndGet() == 2) {
                        handleBothCompleted(progressDialog, failureCount.get() == 0);
                    }
                },
                failureCount::incrementAndGet);
    }

    private void handleBothCompleted(ProgressDialog progressDialog, boolean allSucceeded) {
        // Completion can arrive off the main thread, so UI work is posted to it. The finishing or
        // destroyed check skips the dialog and views of an activity that is already going away.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            progressDialog.dismiss();
            if (allSucceeded) {
                Toast.makeText(HelpActivity.this, R.string.help_submit_success, Toast.LENGTH_SHORT).show();
                // On full success the screen closes as if Back were pressed. On failure the button
                // is re-enabled, and a retry sends to both destinations again.
                onBackPressed();
            } else {
                Toast.makeText(HelpActivity.this, R.string.help_submit_failure, Toast.LENGTH_SHORT).show();
                btnSubmit.setEnabled(true);
            }
        });
    }

    private void submitToSlack(String text, Runnable onSuccess, Runnable onFailure) {
        Map<String, String> payloadMap = new HashMap<>();
        payloadMap.put("text", text);
        // JSON object with a single "text" key holding the message built by build().
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"),
                new Gson().toJson(payloadMap));
        String webhookUrl = VolleyHelper.getContext().getString(R.string.help_slack_webhook_url);
        Request request = new Request.Builder().url(webhookUrl).post(body).build();
        // execute() blocks, so the call runs on a new thread. The success path is taken whenever
        // the call returns any HTTP response; only an IOException reaches the catch.
        new Thread(() -> {
            try {
                client.newCall(request).execute();
                onSuccess.run();
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                // onFailure must run before onSuccess so the failure is counted before the
                // completion check in submitBoth reads failureCount.
                onFailure.run();
                onSuccess.run();
            }
        }).start();
    }

    private void submitToApi(Runnable onSuccess, Runnable onFailure) {
        // Reads the same preference file as build(). ID preferences default to 0 and are copied
        // into the request only when positive, so an unset ID leaves its request field unset
        // rather than sending 0.
        SharedPreferences prefs = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        EndUserHelpRequest request = new EndUserHelpRequest();
        request.setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        request.setAssetId(prefs.getString("com.garbevia.bestring.pref.ASSET_ID", ""));
        long locationId = prefs.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0L);
        if (locationId > 0) request.setLocationId(locationId);
        long companyId = prefs.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0L);
        if (companyId > 0) request.setCompanyId(companyId);
        long userId = prefs.getLong("com.garbevia.bestring.pref.USER_ID", 0L);
        if (userId > 0) request.setUserId(userId);
        long locationGroupId = prefs.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L);
        if (locationGroupId > 0) request.setLocationGroupId(locationGroupId);
        long menuId = prefs.getLong("com.garbevia.bestring.pref.MENU_ID", 0L);
        if (menuId > 0) request.setMenuId(menuId);
        request.setAppVersion("6.1.59");
        request.setAppBuild(String.valueOf(539));
        // Only the typed text is sent as content; the header lines from build() are not part of
        // it.
        request.setContent(editText.getText().toString());

        // Best effort: any exception while querying the reader, RFID, Wi-Fi, location or tag count
        // is logged. The keys added before the exception are still sent, and the request goes out
        // regardless.
        Map<String, Object> metadata = new HashMap<>();
        try {
            String walkerKsn = EmvSwipeReader.getFirstFourKSN();
            // Nulls here and below become "", 0 or 0.0, so every key that is added has a non-null
            // JSON value.
            metadata.put("walker_ksn", walkerKsn != null ? walkerKsn : "");
            metadata.put("walker_connected", EmvSwipeReader.isConnected());
            metadata.put("reader_is_open", EmvSwipeReader.isOpen());
            metadata.put("reader_is_connected", EmvSwipeReader.isConnected());
            metadata.put("reader_is_connecting", EmvSwipeReader.isConnecting());
            metadata.put("reader_is_rebooting", EmvSwipeReader.isRebooting());
            metadata.put("reader_is_resetting", EmvSwipeReader.isResetting());
            metadata.put("rfid_is_connected", RFIDPeripheral.isConnected());
            Integer tappedCount = EmvSwipeReader.getRfidTappedCount();
            metadata.put("rfid_tapped_count", tappedCount != null ? tappedCount : 0);
            metadata.put("rfid_started", FCSDeviceManager.getRFIDStarted());
            String firmwareVersion = EmvSwipeReader.getFirmwareVersion();
            metadata.put("firmware_version", firmwareVersion != null ? firmwareVersion : "");
            String terminalSettingVersion = EmvSwipeReader.getTerminalSettingVersion();
            metadata.put("terminal_setting_version", terminalSettingVersion != null ? terminalSettingVersion : "");
            String connectionMode = EmvSwipeReader.getConnectionMode();
            metadata.put("reader_connection_mode", connectionMode != null ? connectionMode : "");
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // wifi_rssi is added only when both the WifiManager and its connection info are
            // non-null, so the key can be absent.
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) metadata.put("wifi_rssi", wifiInfo.getRssi());
            }
            Double latitude = BaseActivity.getLatitude();
            Double longitude = BaseActivity.getLongitude();
            metadata.put("gps_latitude", latitude != null ? latitude : 0.0);
            metadata.put("gps_longitude", longitude != null ? longitude : 0.0);
            // The tag count is looked up only for a positive location group ID, so uid_count is
            // absent when that preference is unset.
            if (locationGroupId > 0) {
                CashlessTagDao dao = new CashlessTagDao(this);
                int ucidCount = dao.getCashlessTagCountByLocationGroupId(locationGroupId);
                metadata.put("uid_count", ucidCount);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to build metadata", e);
        }
        request.setMetadata(new Gson().toJson(metadata));

        // Only Code.OK counts as success. Any other code, or a transport error, runs onFailure and
        // then onSuccess, as the Slack side does, so completedCount still reaches 2.
        VolleyManager.executeNewGsonRequest(com.android.volley.Request.Method.POST,
                "/api/v5/endUserHelp",
                EndUserHelpResponse.class,
                request,
                response -> {
                    if (response.code == FCSResponse.Code.OK) {
                        Log.d(TAG, "End user help successfully saved to database with ID: " +
                                (response.content != null
                                        ? (Object) response.content.getId()
                                        : "unknown"));
                        onSuccess.run();
                    } else {
                        Log.w(TAG, "Failed to save end user help to database: " + response.message);
                        onFailure.run();
                        onSuccess.run();
                    }
                },
                error -> {
                    Log.e(TAG, "Error saving end user help to database", error);
                    FirebaseCrashlytics.getInstance().recordException(
                            new Exception("Failed to save end user help", error));
                    onFailure.run();
                    onSuccess.run();
                });
    }
}
