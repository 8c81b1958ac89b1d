/*
 * Reads the stored asset id from the app's private preferences, shows it in the prompt, and
 * enables OK only for non-blank token text. onOKClick disables OK, shows a progress dialog and
 * sends one GET request with the asset id, the token and the tablet's current time. Both callbacks
 * close the progress dialog first and then stop if the fragment is no longer attached. A reply of
 * OK opens LocateAssetIdDialog and any other reply opens WrongTokenDialog, and either way this
 * dialog closes; a network error keeps it open.
 */
package com.garbevia.bestring.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.garbevia.bestring.R;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.GenericResponse;

import java.util.Calendar;
import java.util.Locale;

/**
 * Changing an asset id that is already set needs a reset token issued for it. The token is checked
 * by the server together with the tablet's current time, so a token checked with a wrong clock
 * fails. A valid token goes on to LocateAssetIdDialog; an invalid one to WrongTokenDialog, which
 * shows the tablet's date and time.
 */
public class EnterTokenForAssetIdResetDialog extends DialogFragment {
    private static final String TAG = EnterTokenForAssetIdResetDialog.class.getName();

    @BindView(R.id.enter_token)
    TextView enterTokenView;
    @BindView(R.id.token)
    EditText tokenInput;
    @BindView(R.id.btn_ok)
    Button btnOK;

    /**
     * Set while a request is in flight and nulled by dismissProgressDialog, so it is closed at
     * most once per request.
     */
    private ProgressDialog progressDialog;

    public static EnterTokenForAssetIdResetDialog newInstance() {
        EnterTokenForAssetIdResetDialog fragment = new EnterTokenForAssetIdResetDialog();
        // Back and outside taps cannot close it; only Cancel or a server reply does.
        fragment.setCancelable(false);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_enter_token_for_asset_id_reset, null);
        ButterKnife.bind(this, content);

        // The prompt names the asset id that the token has to belong to.
        enterTokenView.setText(getString(R.string.dlg_msg_enter_token_for_asset_id_reset, getCurrentAssetId()));
        btnOK.setEnabled(false);
        tokenInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                btnOK.setEnabled(s.toString().trim().length() > 0);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_asset_id).setView(content);
        return builder.create();
    }

    /**
     * The id is read on every call, not cached, so the prompt and the request both use the id
     * stored at that moment.
     */
    private String getCurrentAssetId() {
        return getActivity().getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                .getString("com.garbevia.bestring.pref.ASSET_ID", "");
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        String token = tokenInput.getText().toString().trim();
        if (token.isEmpty()) {
            return;
        }
        // OK is turned off before sending so a second tap cannot start a parallel request; only
        // the error path turns it back on.
        btnOK.setEnabled(false);
        progressDialog = DialogHelper.showProgressDialog(getActivity(), getString(R.string.dlg_progress_verifying_token));

        // Uri.encode escapes both values, so characters such as & or spaces in the token cannot
        // break the query. The timestamp is epoch milliseconds from the device clock, and
        // Locale.US keeps %d in ASCII digits.
        String url = String.format(Locale.US, "/api/v1/tablets/assetIdResetToken?assetId=%s&token=%s&timestamp=%d",
                Uri.encode(getCurrentAssetId()), Uri.encode(token), Calendar.getInstance().getTimeInMillis());
        VolleyManager.executeNewGsonRequest(Request.Method.GET, url, GenericResponse.class,
                response -> {
                    dismissProgressDialog();
                    Activity activity = getActivity();
                    // A reply that arrives after the fragment is detached is dropped, because
                    // there is no activity to show the next dialog on.
                    if (activity == null || !isAdded()) {
                        return;
                    }
                    // Any code other than OK is treated as a refused token; the server's message
                    // is only logged.
                    if (response.code == FCSResponse.Code.OK) {
                        LocateAssetIdDialog.newInstance().show(activity.getFragmentManager(), "LocateAssetIdDialog");
                    } else {
                        Log.i(TAG, "Reset token refused: " + response.message);
                        WrongTokenDialog.newInstance().show(activity.getFragmentManager(), "WrongTokenDialog");
                    }
                    // The reply can come after the activity has saved its state, when a plain
                    // dismiss would throw.
                    dismissAllowingStateLoss();
                },
                error -> {
                    Log.e(TAG, "Unable to verify the reset token", error);
                    dismissProgressDialog();
                    Activity activity = getActivity();
                    // The progress dialog is already closed above, so leaving early here leaves
                    // nothing on screen.
                    if (activity == null || !isAdded()) {
                        return;
                    }
                    // The dialog stays open so the same or a corrected token can be sent again.
                    btnOK.setEnabled(true);
                    DialogHelper.showVolleyError(activity, error);
                });
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        dismiss();
    }

    private void dismissProgressDialog() {
        // Any exception from dismiss is printed and ignored; the field is nulled either way, so a
        // second call does nothing.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressDialog = null;
    }
}
