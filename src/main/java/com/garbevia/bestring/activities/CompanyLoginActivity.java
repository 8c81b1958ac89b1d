/*
 * Logs a tablet in to a company account. The typed username and password are encrypted with
 * Keyczar keys loaded from resources and sent as request headers on a company lookup that includes
 * the stored tablet ID. A successful response is saved to the database and to shared preferences,
 * and the screen then moves on to the location group list. If the network is unreachable or times
 * out, the typed credentials are checked against the encrypted pair stored by an earlier online
 * login, so login can still go ahead. The refresh menu action runs a chain of syncs, each started
 * from the previous step's success callback: location groups, then users, menus and locations for
 * the remembered group. The inherited blockFirmwareOrConfigUpdate flag is set while these flows or
 * the app status check run. It is cleared when their error dialogs or the status dialog are
 * dismissed.
 */
package com.garbevia.bestring.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.NoConnectionError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.garbevia.bestring.BestRingApp;
import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.cashless.CashlessLoginActivity;
import com.garbevia.bestring.daos.CompanyDao;
import com.garbevia.bestring.dialogs.UpdateRequiredDialog;
import com.garbevia.bestring.listeners.CheckAppStatusDismissListener;
import com.garbevia.bestring.models.Company;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.SettingsChangeLogUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.CompanyResponse;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.widgets.CustomEditText;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

public class CompanyLoginActivity extends BaseActivity implements TextWatcher, Response.Listener<CompanyResponse>, Response.ErrorListener, CheckAppStatusDismissListener {
    /**
     * Static, so its value is shared by every instance of this activity. onResume reads it to
     * decide whether to refresh devices, and onBackPressed sets it back to true. No code in this
     * class sets it to false.
     */
    public static boolean appStarting = true;

    private static final String TAG = CompanyLoginActivity.class.getCanonicalName();
    @BindView(R.id.text_app_version)
    TextView appVersion;
    @BindView(R.id.username)
    CustomEditText inputUsername;
    @BindView(R.id.password)
    CustomEditText inputPassword;
    @BindView(R.id.btn_login)
    Button btnLogin;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Title text view found inside the toolbar's layout, not the action bar's own title.
     */
    private TextView screenTitle;
    /**
     * Created lazily by showProgressDialog and then reused by every step. The login and sync steps
     * change its message rather than creating new dialogs.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by each login click and read by onResponse, which stores them in preferences. They
     * therefore always hold the ciphertexts from the most recent click.
     */
    private String encryptedUsername;
    private String encryptedPassword;

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_company_login;
    }

    @Override
    protected void buildScreen() {
        // Must run before any @BindView field is used; until then those fields are null and the
        // calls below would throw NullPointerException.
        ButterKnife.bind(this);

        // The label is the app name, a space, and the fixed text "6.1.59".
        appVersion.setText(String.format("%s %s", getString(R.string.app_name), "6.1.59"));

        // Both fields share this activity as their TextWatcher, so an edit in either one
        // re-evaluates the login button in afterTextChanged.
        inputUsername.addTextChangedListener(this);
        inputUsername.requestFocus();
        inputPassword.addTextChangedListener(this);

        setSupportActionBar(toolbar);

        // Looked up after setSupportActionBar, using the toolbar's own child view.
        screenTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        screenTitle.setText(R.string.title_company_login);

        final ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the logo and home settings are applied only when
        // an action bar exists.
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_company_login;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Devices are refreshed only while appStarting is true. The string argument is passed
        // through as a label for the caller.
        if (appStarting) {
            FCSDeviceManager.refresh("CompanyLoginActivity_onResume");
        }

        // On API 29 and above, each resume sets the app-wide flag and registers a one-item
        // suggestion list built from the fixed SSID and passphrase.
        if (Build.VERSION.SDK_INT >= 29) {
            BestRingApp.isSuggestionWifiRequested = true;
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // getSystemService may return null, in which case no suggestion is added, but the flag
            // above stays set.
            if (wifiManager != null) {
                final List<WifiNetworkSuggestion> suggestionsList = new ArrayList<WifiNetworkSuggestion>();
                final WifiNetworkSuggestion suggestion1 = new WifiNetworkSuggestion.Builder()
                        .setSsid("PermissionPlaceholder")
                        .setWpa2Passphrase("PermissionPlaceholder")
                        .build();
                suggestionsList.add(suggestion1);
                wifiManager.addNetworkSuggestions(suggestionsList);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Resetting the flag means the next onResume, in this or a later instance, runs the device
        // refresh again.
        appStarting = true;
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            // The ID defaults to 0 when it was never stored; onResponse writes it after an online
            // login. A positive ID means location groups can be re-synced. Otherwise only the app
            // status check runs, with updates blocked until its dialog is dismissed.
            long companyID = sharedPref.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0);
            if (companyID > 0) {
                refreshLocationGroupList(companyID);
            } else {
                blockFirmwareOrConfigUpdate = true;
                DownloadUtils.checkAppStatus(this, this);
            }
            return true;
        } else if (item.getItemId() == R.id.action_open_cashless) {
            // Opens the cashless login on top of this screen without finishing it.
            startActivity(new Intent(this, CashlessLoginActivity.class));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission is checked. When the system says a rationale should be shown,
        // the dialog's button asks again for both storage permissions with request code 1. When
        // the first result is a denial without a rationale, the button opens this app's settings
        // page instead.
        if (permissions.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            DialogHelper.showAlertDialog(this, getString(R.string.dlg_msg_storage_permission_needed), R.string.dlg_title_storage_permission_needed, (dialog, which) ->
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1),
                    R.string.btn_update_permissions, null, 0);
        } else if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            DialogHelper.showAlertDialog(this, getString(R.string.dlg_msg_storage_permission_denied), R.string.dlg_title_storage_permission_denied, (dialog, which) -> {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }, R.string.btn_open_settings, null, 0);
        } else {
            blockFirmwareOrConfigUpdate = true;
            DownloadUtils.checkAppStatus(this, this);
        }
    }

    @Override
    public void onCheckAppStatusDismiss() {
        // Runs when the app status dialog is dismissed. It undoes the flag that was set before
        // each checkAppStatus call in this class.
        blockFirmwareOrConfigUpdate = false;
    }

    @OnClick(R.id.btn_login)
    protected void onLoginClick() {
        // The dialog is shown before key loading, so the KeyczarException branch must dismiss it.
        showProgressDialog(getString(R.string.dlg_progress_login));

        try {
            // Key material is read from the "keys" resource set on every click. The same key set
            // decrypts the stored pair in onErrorResponse.
            Crypter crypter = new Crypter(new AndroidKeyczarReader(getResources(), "keys"));

            encryptedUsername = crypter.encrypt(inputUsername.getText().toString());
            encryptedPassword = crypter.encrypt(inputPassword.getText().toString());

            SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            // Defaults to 0 when no tablet ID is stored, and 0 is then sent as is. Locale.US keeps
            // %d in ASCII digits on any device locale; for example, ID 42 gives
            // "/api/v3/companies?tabletId=42".
            long tabletID = sharedPref.getLong("com.garbevia.bestring.pref.TABLET_ID", 0);

            Map<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Username", encryptedUsername);
            headers.put("X-Auth-Password", encryptedPassword);

            // This activity is both the success and the error listener, so exactly one of
            // onResponse or onErrorResponse handles the result.
            VolleyManager.executeCompanyLoginRequest(Method.GET,
                    String.format(Locale.US, "/api/v3/companies?tabletId=%d", tabletID),
                    CompanyResponse.class,
                    headers,
                    this,
                    this);
        } catch (KeyczarException e) {
            // When the keys fail to load, no request is sent and the user sees only the progress
            // dialog close.
            Log.wtf(TAG, "Couldn't load Keyczar keys", e);
            dismissProgressDialog();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The button is enabled only when both fields are non-empty. For example, typing a
        // password while the username is blank keeps it disabled. Spaces count as characters.
        btnLogin.setEnabled(inputPassword.getText().length() > 0 && inputUsername.getText().length() > 0);
    }

    @Override
    public void onResponse(CompanyResponse response) {
        // The version check runs before the result code. When isWisePOSE() is false and
        // minApkVersion exceeds 539, the update dialog is shown and nothing is saved, even if the
        // code is OK.
        if (!EmvSwipeReader.isWisePOSE() && response.minApkVersion > 539) {
            // App update is required
            dismissProgressDialog();
            UpdateRequiredDialog updateRequiredDialog = UpdateRequiredDialog.newInstance();
            updateRequiredDialog.show(getFragmentManager(), "UpdateRequiredDialog");
        } else if (response.code == FCSResponse.Code.OK) {
            try {
                showProgressDialog(DialogHelper.getSpannableForDialog(this, R.string.dlg_progress_saving_info));

                CompanyDao companyDao = new CompanyDao(this);

                // The stored company is compared with the response only through the first row, and
                // only when that row exists. On a first login, with a null or empty list, nothing
                // is cleared.
                List<Company> companyList = companyDao.findAll();

                SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                // A different company wipes the table and its device settings. The same company
                // keeps its printer and EMV settings.
                if (companyList != null && !companyList.isEmpty() && companyList.get(0).getId() != response.content.getId()) {
                    companyDao.clearTable();

                    // These change logs read the old values before the keys are removed below and
                    // record 0 as the new value. Swapping the order would log 0 to 0.
                    SettingsChangeLogUtils.logEmvSetupChange(this, sharedPref.getInt("com.garbevia.bestring.pref.EMV_SETUP", 0), 0);
                    SettingsChangeLogUtils.logOrderSendingTypeChange(this, sharedPref.getInt("com.garbevia.bestring.pref.ORDER_SENDING_SETUP", 0), 0);

                    editor.remove("com.garbevia.bestring.pref.BAR_PRINTER_MODEL")
                            .remove("com.garbevia.bestring.pref.BAR_PRINTER_IP_ADDRESS")
                            .remove("com.garbevia.bestring.pref.BAR_PRINTER_NAME")
                            .remove("com.garbevia.bestring.pref.KITCHEN_PRINTER_IP_ADDRESS")
                            .remove("com.garbevia.bestring.pref.KITCHEN_PRINTER_MODEL")
                            .remove("com.garbevia.bestring.pref.KITCHEN_PRINTER_NAME")
                            .remove("com.garbevia.bestring.pref.PRINTER_IP_ADDRESS")
                            .remove("com.garbevia.bestring.pref.PRINTER_MAC_ADDRESS")
                            .remove("com.garbevia.bestring.pref.PRINTER_MODEL")
                            .remove("com.garbevia.bestring.pref.PRINTER_MODEL_NAME")
                            .remove("com.garbevia.bestring.pref.PRINTER_PORT_MODEL")
                            .remove("com.garbevia.bestring.pref.EMV_SETUP")
                            .remove("com.garbevia.bestring.pref.ORDER_SENDING_SETUP")
                            .remove("com.garbevia.bestring.pref.PREVIOUS_LOCATION_GROUP_ID").apply();
                }

                // Saved after any clearing, so the table then holds the new company.
                companyDao.save(response.content);

                editor.putLong("com.garbevia.bestring.pref.COMPANY_ID", response.content.getId());
                editor.putString("com.garbevia.bestring.pref.COMPANY_NAME", response.content.getName());
                editor.putString("com.garbevia.bestring.pref.TIMESTAMP", response.timestamp);
                // The order counter restarts at 1 on every successful online login, even for the
                // same company.
                editor.putLong("com.garbevia.bestring.pref.ORDER_COUNTER", 1);
                // The ciphertexts are stored as is and used later by onErrorResponse for offline
                // login.
                editor.putString("com.garbevia.bestring.pref.COMPANY_USERNAME", encryptedUsername);
                editor.putString("com.garbevia.bestring.pref.COMPANY_PASSWORD", encryptedPassword);
                editor.putBoolean("com.garbevia.bestring.pref.LOGGED_IN", true);
                editor.apply();

                dismissProgressDialog();

                Map<String, Object> eventParams = new HashMap<>();
                eventParams.put("company_name", response.content.getName());

                FirebaseLogUtils.getInstance().logEvent(this, "companyLogin", eventParams);

                // finish() keeps the back button from returning to the login form.
                startActivity(new Intent(this, LocationGroupListActivity.class));
                finish();
            } catch (SQLiteException e) {
                Log.wtf(TAG, "Unable to save company info in the database", e);
                dismissProgressDialog();
                DialogHelper.showOKAlert(this, R.string.dialog_message_login_error, R.string.dialog_error_title);
            }
        } else {
            // Any non-OK code gets the same login error dialog; the server message is only logged.
            Log.e(TAG, "Server message: " + response.message);
            dismissProgressDialog();
            DialogHelper.showOKAlert(this, R.string.dialog_message_login_error, R.string.dialog_title_login_error);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, error.toString());
        // Only "no connection" and timeout errors try the offline path. Other Volley errors, such
        // as server errors, show the error at once.
        if (error instanceof NoConnectionError || error instanceof TimeoutError) {
            SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            // Both are null until an online login in onResponse has stored them. With either
            // missing, the Volley error is shown.
            String username = sharedPref.getString("com.garbevia.bestring.pref.COMPANY_USERNAME", null);
            String password = sharedPref.getString("com.garbevia.bestring.pref.COMPANY_PASSWORD", null);
            if (username != null && password != null) {
                try {
                    Crypter crypter = new Crypter(new AndroidKeyczarReader(getResources(), "keys"));
                    // The stored ciphertexts are decrypted and compared with the current field
                    // text. For example, stored "user1"/"pw1" against typed "user1"/"pw2" fails
                    // and shows the original network error.
                    String decryptedUsername = crypter.decrypt(username);
                    String decryptedPassword = crypter.decrypt(password);
                    dismissProgressDialog();
                    if (decryptedUsername.equals(inputUsername.getText().toString()) && decryptedPassword.equals(inputPassword.getText().toString())) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Only the logged-in flag is set. The company row, timestamp and counter
                        // from the last online login are reused unchanged.
                        editor.putBoolean("com.garbevia.bestring.pref.LOGGED_IN", true);
                        editor.apply();
                        startActivity(new Intent(this, LocationGroupListActivity.class));
                        finish();
                    } else {
                        DialogHelper.showVolleyError(this, R.string.dialog_title_login_error, error);
                    }
                } catch (KeyczarException e) {
                    Log.wtf(TAG, "Couldn't load Keyczar keys", e);
                    dismissProgressDialog();
                    DialogHelper.showVolleyError(this, R.string.dialog_title_login_error, error);
                }
            } else {
                dismissProgressDialog();
                DialogHelper.showVolleyError(this, R.string.dialog_title_login_error, error);
            }
        } else {
            dismissProgressDialog();
            DialogHelper.showVolleyError(this, R.string.dialog_title_login_error, error);
        }
    }

    private void refreshLocationGroupList(long companyId) {
        // The flag stays set for the whole chain. Each error dialog's button clears it, and the
        // success paths end in the app status check, whose dismissal clears it.
        blockFirmwareOrConfigUpdate = true;
        showProgressDialog(getString(R.string.dlg_progress_downloading_location_groups));
        SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        DownloadUtils.syncLocationGroups(this, companyId, new DownloadUtils.DownloadListener() {
            @Override
            public void onDownloadSuccessful(FCSResponse response) {
                // Defaults to 0, and onResponse removes it when the company changes. A positive ID
                // continues with users, then menus, then locations; otherwise the chain stops
                // after location groups.
                long previousLocationGroupId = sharedPref.getLong("com.garbevia.bestring.pref.PREVIOUS_LOCATION_GROUP_ID", 0);
                if (previousLocationGroupId > 0) {
                    downloadUsers(companyId, previousLocationGroupId);
                } else {
                    dismissProgressDialog();
                    DownloadUtils.checkAppStatus(CompanyLoginActivity.this, CompanyLoginActivity.this);
                }
            }

            @Override
            public void onDownloadError(FCSResponse response) {
                dismissProgressDialog();
                // The flag is cleared only when the dialog button is pressed, so updates stay
                // blocked while the error is on screen.
                DialogHelper.showOKAlert(CompanyLoginActivity.this,
                        R.string.dialog_msg_fetch_location_groups_error,
                        R.string.dialog_title_fetch_location_groups_error,
                        (dialog, which) -> blockFirmwareOrConfigUpdate = false);
            }

            @Override
            public void onDownloadError(VolleyError error) {
                dismissProgressDialog();
                DialogHelper.showVolleyError(CompanyLoginActivity.this,
                        R.string.dialog_error_title,
                        error,
                        (dialog, which) -> blockFirmwareOrConfigUpdate = false);
            }
        });
    }

    /**
     * Second step of the refresh chain. It replaces the progress message and passes false to
     * syncUsers unchanged.
     */
    private void downloadUsers(long companyId, long locationGroupId) {
        showProgressDialog(DialogHelper.getSpannableForDialog(this, R.string.dlg_progress_downloading_users));

        DownloadUtils.syncUsers(this, companyId, locationGroupId, false, new DownloadUtils.DownloadListener() {
            @Override
            public void onDownloadSuccessful(FCSResponse response) {
                // Success moves straight on to menus; the progress dialog stays open.
                downloadMenus(companyId, locationGroupId);
            }

            @Override
            public void onDownloadError(FCSResponse response) {
                Log.e(TAG, "Server message: " + response.message);
                dismissProgressDialog();
                DialogHelper.showOKAlert(CompanyLoginActivity.this,
                        R.string.dialog_msg_users_fetch_error,
                        R.string.dialog_title_fetch_location_groups_error,
                        (dialog, which) -> blockFirmwareOrConfigUpdate = false);
            }

            @Override
            public void onDownloadError(VolleyError error) {
                Log.e(TAG, error.toString());
                dismissProgressDialog();
                DialogHelper.showVolleyError(CompanyLoginActivity.this,
                        R.string.dialog_error_title,
                        error,
                        (dialog, which) -> blockFirmwareOrConfigUpdate = false);
            }
        });
    }

    /**
     * Third step: it syncs menus for the same company and group and then hands off to
     * downloadLocations.
     */
    private void downloadMenus(long companyId, long locationGroupId) {
        showProgressDialog(DialogHelper.getSpannableForDialog(this, R.string.dlg_progress_downloading_menus));

        DownloadUtils.syncMenus(this, companyId, locationGroupId, new DownloadUtils.DownloadListener() {
            @Override
            public void onDownloadSuccessful(FCSResponse response) {
                downloadLocations(companyId, locationGroupId);
            }

            @Override
            public void onDownloadError(FCSResponse response) {
                Log.e(TAG, "Server message: " + response.message);
                dismissProgressDialog();
                DialogHelper.showOKAlert(CompanyLoginActivity.this,
                        R.string.dialog_msg_menus_fetch_error,
                        R.string.dialog_title_fetch_location_groups_error,
                        (dialog, which) -> blockFirmwareOrConfigUpdate = false);
            }

            @Override
            public void onDownloadError(VolleyError error) {
                Log.e(TAG, error.toString());
                dismissProgressDialog();
                DialogHelper.showVolleyError(CompanyLoginActivity.this,
                        R.string.dialog_error_title,
                        error,
                        (dialog, which) -> blockFirmwareOrConfigUpdate = false);
            }
        });
    }

    /**
     * Final step: it syncs locations and then applies this response's version fields.
     */
    private void downloadLocations(long companyId, long locationGroupId) {
        showProgressDialog(DialogHelper.getSpannableForDialog(this, R.string.dlg_progress_downloading_locations));

        DownloadUtils.syncLocations(this, companyId, locationGroupId, new DownloadUtils.DownloadListener() {
            @Override
            public void onDownloadSuccessful(FCSResponse response) {
                SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // The timestamp comes from this last response, and the order counter is reset to 1
                // as after an online login.
                editor.putString("com.garbevia.bestring.pref.TIMESTAMP", response.timestamp);
                editor.putLong("com.garbevia.bestring.pref.ORDER_COUNTER", 1);
                editor.apply();
                dismissProgressDialog();
                // When isWisePOSE() is true, no version check follows. Otherwise minApkVersion
                // above 539 shows the update dialog, and apkVersion above 539 runs the status
                // check. Otherwise nothing more happens.
                if (!EmvSwipeReader.isWisePOSE()) {
                    if (response.minApkVersion > 539) {
                        UpdateRequiredDialog updateRequiredDialog = UpdateRequiredDialog.newInstance();
                        updateRequiredDialog.show(getFragmentManager(), "UpdateRequiredDialog");
                    } else if (response.apkVersion > 539) {
                        DownloadUtils.checkAppStatus(CompanyLoginActivity.this, CompanyLoginActivity.this);
                    }
                }
            }

            @Override
            public void onDownloadError(FCSResponse response) {
                Log.e(TAG, "Server message: " + response.message);
                dismissProgressDialog();
                DialogHelper.showOKAlert(CompanyLoginActivity.this,
                        R.string.dialog_msg_menus_fetch_error,
                        R.string.dialog_title_fetch_location_groups_error,
                        (dialog, which) -> blockFirmwareOrConfigUpdate = false);
            }

            @Override
            public void onDownloadError(VolleyError error) {
                Log.e(TAG, error.toString());
                dismissProgressDialog();
                DialogHelper.showVolleyError(CompanyLoginActivity.this,
                        R.string.dialog_error_title,
                        error,
                        (dialog, which) -> blockFirmwareOrConfigUpdate = false);
            }
        });
    }

    private void showProgressDialog(CharSequence message) {
        // Showing a dialog on a finishing or destroyed activity raises a window token error, so
        // the call is skipped in that state.
        if (!isFinishing() && !isDestroyed()) {
            if (progressDialog == null) {
                // Created with an empty message, which the next line replaces.
                progressDialog = DialogHelper.getProgressDialog(CompanyLoginActivity.this, "");
            }
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        // Covers error paths reached before any dialog was created.
        if (progressDialog == null) {
            return;
        }
        // The dialog is dismissed only while the activity is alive and the dialog is showing. A
        // live activity whose dialog is already hidden also reaches the log branch.
        if (!isFinishing() && !isDestroyed() && progressDialog.isShowing()) {
            progressDialog.dismiss();
        } else {
            Log.i(TAG, "skipping dismiss progress dialog because the activity isFinishing or isDestroyed");
        }
    }

    @Override
    public void onAppInstallShown() {
    }
}
