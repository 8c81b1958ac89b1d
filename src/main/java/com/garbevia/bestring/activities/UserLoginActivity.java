/*
 * Runs the clerk login of the stored location group. buildScreen wires the fields, fills the name
 * suggestions from the local user table and, at app start, skips ahead when a user is still
 * stored. The login button sends the encrypted credentials through VolleyManager with this
 * activity as both listeners, so onResponse or onErrorResponse closes the progress dialog and then
 * either stores the user and opens the location list or shows an alert. Refresh runs a location
 * group download whose users callback reloads the suggestions. All lasting state lives in the
 * shared preference file, and back clears the group and the user from it before leaving.
 */
package com.garbevia.bestring.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.UserDao;
import com.garbevia.bestring.dialogs.UpdateRequiredDialog;
import com.garbevia.bestring.models.User;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.LocationGroupDownload;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.UserResponse;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

/**
 * Clerk login for the chosen location group. The server checks the user name and password, sent
 * encrypted as for the company login; the user it returns is stored as USER_ID and USER_NAME and
 * the location list opens. The user names downloaded for the company are offered while typing.
 * Back returns to the location group list.
 */
public class UserLoginActivity extends BaseActivity implements TextWatcher, Response.Listener<UserResponse>, Response.ErrorListener {

    private static final String TAG = UserLoginActivity.class.getName();

    @BindView(R.id.username)
    AutoCompleteTextView inputUsername;
    @BindView(R.id.password)
    EditText inputPassword;
    @BindView(R.id.text_app_version)
    TextView appVersion;
    @BindView(R.id.btn_login)
    Button btnLogin;

    private ProgressDialog progressDialog;
    /**
     * Read from the RUN_REFRESH extra when the screen is built and cleared by the first onResume
     * that sees it, so later returns to this screen don't download again.
     */
    private boolean runRefresh;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_login;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_user_login;
    }

    @Override
    protected void buildScreen() {
        ButterKnife.bind(this);

        // The version text is a fixed string in the code, not read from the installed package.
        appVersion.setText(String.format("%s %s", getString(R.string.app_name), "6.1.59"));
        inputUsername.addTextChangedListener(this);
        inputPassword.addTextChangedListener(this);
        // With a threshold of 1 the suggestions drop down from the first typed character.
        inputUsername.setThreshold(1);
        inputUsername.requestFocus();
        // Starts disabled; afterTextChanged enables it once both fields hold text.
        btnLogin.setEnabled(false);
        loadUserNames();

        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        screenTitle.setText(R.string.title_user_login);
        screenSubtitle.setText(preferences.getString("com.garbevia.bestring.pref.LOCATION_GROUP_NAME", ""));
        screenSubtitle.setVisibility(View.VISIBLE);

        runRefresh = getIntent().getBooleanExtra("com.garbevia.bestring.extra.RUN_REFRESH", false);

        // At app start a clerk who never logged out (the location list's back clears USER_ID) goes
        // on to the location list; this screen stays below it for the next log out.
        if (getIntent().getBooleanExtra("com.garbevia.bestring.extra.APP_STARTING", false)
                && preferences.getLong("com.garbevia.bestring.pref.USER_ID", 0L) > 0
                && preferences.getString("com.garbevia.bestring.pref.USER_NAME", null) != null) {
            startActivity(new Intent(this, LocationListActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the download starts, so a resume during the download doesn't
        // start a second one.
        if (runRefresh) {
            runRefresh = false;
            downloadUsers();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            downloadUsers();
            return true;
        } else if (item.getItemId() == R.id.action_logout) {
            // Log out takes the same path as back, so it also drops the chosen group and the
            // stored user.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back leaves the location group: it is no longer the chosen one, so the next start shows the
     * group list. When this screen is the root of its task (opened with a cleared task), the group
     * list is opened in its place.
     */
    @Override
    public void onBackPressed() {
        // The group flag and the user are removed together, so the app-start check in buildScreen
        // can't find a user for a group that is no longer chosen.
        SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit();
        editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_CHOSEN");
        editor.remove("com.garbevia.bestring.pref.USER_ID");
        editor.remove("com.garbevia.bestring.pref.USER_NAME");
        editor.apply();

        userBlockedWalkerUpdate = false;
        if (isTaskRoot()) {
            Intent intent = new Intent(this, LocationGroupListActivity.class);
            intent.putExtra("com.garbevia.bestring.extra.STAY_OPEN", true);
            startActivity(intent);
        }
        // Finishes whether or not the group list was started, so this login never stays in the
        // back stack after back.
        finish();
    }

    /**
     * Offers the user names stored for the company.
     */
    private void loadUserNames() {
        // The example carries only the company id, read with a default of 0 when none is stored.
        User example = new User();
        example.setCompanyId(getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE)
                .getLong("com.garbevia.bestring.pref.COMPANY_ID", 0L));
        List<String> userNames = new ArrayList<>();
        for (User user : new UserDao(this).findByExample(example)) {
            // Users without a name are skipped, so the dropdown shows no blank rows.
            if (user.getUsername() != null && !user.getUsername().isEmpty()) {
                userNames.add(user.getUsername());
            }
        }
        // Case is ignored in the order, e.g. "anna", "Bob", "carl" rather than "Bob", "anna",
        // "carl".
        Collections.sort(userNames, String.CASE_INSENSITIVE_ORDER);
        // A new adapter is set on every call, so a reload after a download replaces the old
        // suggestions.
        inputUsername.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, userNames));
    }

    @OnClick(R.id.btn_login)
    void onLoginClick() {
        // The dialog is shown before the request; each outcome, including the key failure below,
        // dismisses it.
        showProgressDialog(getString(R.string.dlg_progress_login));

        try {
            Crypter crypter = new Crypter(new AndroidKeyczarReader(getResources(), "keys"));

            Map<String, String> headers = new HashMap<>();
            // The user name is trimmed but the password is sent as typed, matching the rule in
            // afterTextChanged.
            headers.put("X-Auth-Username", crypter.encrypt(inputUsername.getText().toString().trim()));
            headers.put("X-Auth-Password", crypter.encrypt(inputPassword.getText().toString()));

            SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
            // Locale.US keeps the ids in ASCII digits; ids missing from the preferences are sent
            // as 0. Company 12, group 3 and tablet 7 give
            // "/api/v2/companies/12/users/login?locationGroupId=3&tabletId=7".
            VolleyManager.executeCompanyLoginRequest(Method.GET,
                    String.format(Locale.US, "/api/v2/companies/%d/users/login?locationGroupId=%d&tabletId=%d",
                            preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0L),
                            preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L),
                            preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L)),
                    UserResponse.class,
                    headers,
                    this,
                    this);
        } catch (KeyczarException e) {
            // Reached when the keys can't be read or encryption fails; no request was sent, so no
            // callback will close the dialog and this branch closes it.
            Log.wtf(TAG, "Couldn't load Keyczar keys", e);
            dismissProgressDialog();
            DialogHelper.showOKAlert(this, R.string.dialog_message_user_login_error, R.string.dialog_title_login_error);
        }
    }

    @Override
    public void onResponse(UserResponse response) {
        dismissProgressDialog();
        // The update check runs first: a response whose minApkVersion is above 539 stops the login
        // even when its code is OK, unless EmvSwipeReader.isWisePOSE() is true.
        if (!EmvSwipeReader.isWisePOSE() && response.minApkVersion > 539) {
            UpdateRequiredDialog.newInstance().show(getFragmentManager(), "UpdateRequiredDialog");
        } else if (response.code == FCSResponse.Code.OK && response.content != null && response.content.getId() > 0) {
            // Success needs an OK code, a user and a positive id; an id of 0 would also fail the
            // app-start check in buildScreen.
            User user = response.content;

            SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit();
            // These are the two values buildScreen checks at app start to skip this screen.
            editor.putLong("com.garbevia.bestring.pref.USER_ID", user.getId());
            editor.putString("com.garbevia.bestring.pref.USER_NAME", user.getUsername());
            editor.apply();

            Map<String, Object> eventParams = new HashMap<>();
            eventParams.put("user_name", user.getUsername());
            FirebaseLogUtils.getInstance().logEvent(this, "userLogin", eventParams);

            // The password is not kept on the screen the clerk comes back to.
            inputPassword.setText("");
            // This screen is not finished, so back from the location list comes back here with an
            // empty password field.
            startActivity(new Intent(this, LocationListActivity.class));
        } else {
            // The server message is only logged; the clerk sees the generic login error.
            Log.e(TAG, "Server message: " + response.message);
            DialogHelper.showOKAlert(this, R.string.dialog_message_user_login_error, R.string.dialog_title_login_error);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, error.toString());
        dismissProgressDialog();
        DialogHelper.showVolleyError(this, R.string.dialog_title_login_error, error);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The name must hold more than spaces, but a password of one space counts: "  " with "x"
        // keeps the button off, while "ann" with " " turns it on.
        btnLogin.setEnabled(inputUsername.getText().toString().trim().length() > 0 && inputPassword.getText().length() > 0);
    }

    /**
     * Downloads the group's users again, then its menus and locations, as the location list does.
     */
    private void downloadUsers() {
        // Called from onResume and from the refresh menu; a screen that is closing starts no
        // download.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        LocationGroupDownload.start(this,
                preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0L),
                preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L),
                new LocationGroupDownload.Listener() {
                    @Override
                    public void onUsersDownloaded() {
                        // Users reach the local table before the download finishes, so the
                        // suggestions are rebuilt right away.
                        loadUserNames();
                    }

                    // updateRequired is not acted on here.
                    @Override
                    public void onDownloadFinished(boolean updateRequired) {
                    }
                });
    }

    private void showProgressDialog(CharSequence message) {
        // A dialog is only shown while the activity is still live.
        if (!isFinishing() && !isDestroyed()) {
            // One dialog is created lazily and reused; each call only changes its message.
            if (progressDialog == null) {
                progressDialog = DialogHelper.getProgressDialog(this, "");
            }
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        // Any exception from dismissing is printed and swallowed, so the caller's alert or
        // navigation still runs.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
