/*
 * Runs the cashless staff login. buildScreen finds the views by id and ties the login button to
 * onLoginClick, which encrypts the typed credentials with keys read from resources and sends them
 * to the cashless login endpoint. The answer comes back through method references to
 * onLoginResponse or onLoginError. Success stores the user id under its own cashless key, starts
 * the tag list service and replaces this screen with the search. The progress dialog field is set
 * on each click and dismissed on every outcome.
 */
package com.garbevia.bestring.activities.cashless;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.services.CashlessTagListService;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.UserResponse;
import com.garbevia.bestring.widgets.CustomEditText;

import java.util.HashMap;
import java.util.Map;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

/**
 * Login of a cashless staff user, checked by the cashless server with the credentials encrypted
 * as for the company login. The user's id is kept as the cashless USER_ID and the tag search
 * opens in place of this screen.
 */
public class CashlessLoginActivity extends BaseActivity implements TextWatcher {

    private static final String TAG = CashlessLoginActivity.class.getName();

    private CustomEditText inputUsername;
    private CustomEditText inputPassword;
    private Button btnLogin;
    /**
     * Holds the dialog of the latest click so the callbacks can close it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cashless_login;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_back_only;
    }

    @Override
    protected void buildScreen() {
        inputUsername = findViewById(R.id.username);
        inputPassword = findViewById(R.id.password);
        btnLogin = findViewById(R.id.btn_login);

        inputUsername.addTextChangedListener(this);
        inputPassword.addTextChangedListener(this);
        inputUsername.requestFocus();
        // Stays disabled until afterTextChanged sees a non-blank name and a non-empty password.
        btnLogin.setEnabled(false);
        btnLogin.setOnClickListener(v -> onLoginClick());

        screenTitle.setText(R.string.title_cashless_login);
    }

    void onLoginClick() {
        // Each click gets a new dialog from DialogHelper.
        progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.dlg_progress_login));
        try {
            Crypter crypter = new Crypter(new AndroidKeyczarReader(getResources(), "keys"));
            Map<String, String> headers = new HashMap<>();
            // The name is trimmed and the password sent as typed, as in the clerk login.
            headers.put("X-Auth-Username", crypter.encrypt(inputUsername.getText().toString().trim()));
            headers.put("X-Auth-Password", crypter.encrypt(inputPassword.getText().toString()));

            // The path is fixed and carries no company, group or tablet id.
            VolleyManager.executeCashlessAuthenticationRequest(Method.GET, "/api/v1/users/login", UserResponse.class, headers,
                    this::onLoginResponse, this::onLoginError);
        } catch (KeyczarException e) {
            // No request went out, so this branch closes the dialog itself.
            Log.wtf(TAG, "Couldn't load Keyczar keys", e);
            dismissProgressDialog();
            DialogHelper.showOKAlert(this, R.string.dialog_message_login_error, R.string.dialog_title_login_error);
        }
    }

    private void onLoginResponse(UserResponse response) {
        dismissProgressDialog();
        // Success needs an OK code, a user and an id above 0; anything else falls to the alert.
        if (response.code == FCSResponse.Code.OK && response.content != null && response.content.getId() > 0) {
            SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit();
            // This key is separate from the clerk USER_ID, so a stored clerk login is left as it
            // is.
            editor.putLong("com.garbevia.bestring.cashless.pref.USER_ID", response.content.getId());
            editor.apply();

            Map<String, Object> params = new HashMap<>();
            params.put("cashless_user_id", response.content.getId());
            FirebaseLogUtils.getInstance().logEvent(this, "cashlessLogin", params);

            // The tags of the stored location group are brought up to date for the search.
            try {
                // A failure to start the service is printed and ignored, so the login still goes
                // on to the search.
                startService(new Intent(this, CashlessTagListService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
            startActivity(new Intent(this, CashlessSearchActivity.class));
            // Finishing means back from the search doesn't return to this form.
            finish();
        } else {
            // Only the log gets the server message; the user sees the generic alert.
            Log.e(TAG, "Server message: " + response.message);
            DialogHelper.showOKAlert(this, R.string.dialog_message_login_error, R.string.dialog_title_login_error);
        }
    }

    private void onLoginError(VolleyError error) {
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
        // For example, a name of "  " keeps the button off whatever the password holds.
        btnLogin.setEnabled(inputUsername.getText().toString().trim().length() > 0 && inputPassword.getText().length() > 0);
    }

    private void dismissProgressDialog() {
        // Exceptions from dismiss are printed and swallowed so the alert or navigation after it
        // still runs.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
