/*
 * Keeps the prefix in the fragment arguments so it survives recreation, shows it beside the input,
 * and enables OK only for non-blank text. OK and Back each show the next dialog through the
 * activity's fragment manager and then dismiss this one, so one step is on screen at a time. Back
 * and outside taps are disabled, which leaves the two buttons as the only exits.
 */
package com.garbevia.bestring.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

/**
 * Asks for the rest of the asset id after the chosen prefix (for example "S6LITE24-"). OK goes on
 * to VerifyAssetIdDialog with the prefix and the typed part; Back returns to
 * SelectAssetIdPrefixDialog.
 */
public class EnterAssetIdDialog extends DialogFragment {

    /**
     * Arguments key for the prefix; the arguments are restored when the fragment is recreated.
     */
    private static final String ARG_ASSET_ID_PREFIX = "asset_id_prefix";

    @BindView(R.id.asset_id_prefix)
    TextView assetIdPrefixView;
    @BindView(R.id.asset_id_input)
    EditText assetIdInput;
    @BindView(R.id.btn_ok)
    Button btnOK;

    private String assetIdPrefix;

    public static EnterAssetIdDialog newInstance(String assetIdPrefix) {
        EnterAssetIdDialog fragment = new EnterAssetIdDialog();
        fragment.setCancelable(false);
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_ID_PREFIX, assetIdPrefix);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here so the prefix is set before onCreateDialog puts it in the label.
        assetIdPrefix = getArguments().getString(ARG_ASSET_ID_PREFIX);
    }

    /**
     * The lint check flags inflating with a null parent; dialog content has no parent to pass at
     * this point.
     */
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_enter_asset_id, null);
        ButterKnife.bind(this, content);
        assetIdPrefixView.setText(assetIdPrefix);

        // OK is enabled only while something other than blanks is typed.
        btnOK.setEnabled(false);
        assetIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, "   " leaves OK off, while " 0042 " turns it on.
                btnOK.setEnabled(s.toString().trim().length() > 0);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_asset_id).setView(content);
        return builder.create();
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // Trimmed again so VerifyAssetIdDialog never gets surrounding spaces; the empty check
        // repeats the button's rule.
        String assetId = assetIdInput.getText().toString().trim();
        if (assetId.isEmpty()) {
            return;
        }
        // The next dialog goes through the activity's manager, so dismissing this fragment
        // afterwards does not take it down.
        VerifyAssetIdDialog.newInstance(assetIdPrefix, assetId).show(getActivity().getFragmentManager(), "VerifyAssetIdDialog");
        dismiss();
    }

    @OnClick(R.id.btn_back)
    void onBackClick() {
        // Back discards the typed text and opens the prefix list fresh.
        SelectAssetIdPrefixDialog.newInstance().show(getActivity().getFragmentManager(), "SelectAssetIdPrefixDialog");
        dismiss();
    }
}
