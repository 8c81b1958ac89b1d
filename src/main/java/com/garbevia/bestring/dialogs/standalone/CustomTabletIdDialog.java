package com.garbevia.bestring.dialogs.standalone;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

/**
 * Asks for the id this tablet goes by in standalone mode, starting from the one stored last time.
 * OK stores it and tells the host, which then starts standalone mode.
 */
public class CustomTabletIdDialog extends DialogFragment {

    private static final String PREF_CUSTOM_TABLET_ID = "com.garbevia.bestring.pref.CUSTOM_TABLET_ID";

    @BindView(R.id.custom_tablet_id)
    EditText customTabletIdInput;

    @BindView(R.id.btn_ok)
    Button okButton;

    private CustomTabletIdDialogListener mListener;

    public CustomTabletIdDialog() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CustomTabletIdDialogListener, otherwise this cast
        // throws.
        mListener = (CustomTabletIdDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_tablet_id, null);
        ButterKnife.bind(this, view);

        customTabletIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                okButton.setEnabled(s.toString().trim().length() > 0);
            }
        });
        String customTabletId = getPreferences().getString(PREF_CUSTOM_TABLET_ID, "");
        customTabletIdInput.setText(customTabletId);
        customTabletIdInput.setSelection(customTabletId.length());
        okButton.setEnabled(!customTabletId.isEmpty());
        customTabletIdInput.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_custom_tablet_id)
                .setView(view);
        return builder.create();
    }

    private SharedPreferences getPreferences() {
        return getActivity().getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        getPreferences().edit()
                .putString(PREF_CUSTOM_TABLET_ID, customTabletIdInput.getText().toString().trim())
                .apply();
        hideSoftKeyboard();
        mListener.onCustomTabletIdEntered();
        dismiss();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        hideSoftKeyboard();
        dismiss();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(customTabletIdInput.getWindowToken(), 0);
        }
    }

    public interface CustomTabletIdDialogListener {
        void onCustomTabletIdEntered();
    }
}
