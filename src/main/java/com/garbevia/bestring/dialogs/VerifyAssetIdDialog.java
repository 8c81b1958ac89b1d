/*
 * Asks the user to confirm a manually entered asset id, displayed as the prefix followed by the
 * id. newInstance stores both strings in the fragment arguments, onCreate reads them back, and
 * onCreateDialog shows their concatenation. OK passes that same string to the host activity
 * through VerifyAssetIdDialogListener and closes the dialog. Cancel reopens EnterAssetIdDialog
 * with the same prefix so the id can be typed again.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

public class VerifyAssetIdDialog extends DialogFragment {

    private static final String ARG_ASSET_ID_PREFIX = "asset_id_prefix";
    private static final String ARG_ASSET_ID = "asset_id";


    private VerifyAssetIdDialogListener mListener;

    // the fragment initialization parameters, e.g. ARG_ASSET_ID
    private String assetIdPrefix;
    private String assetId;

    //views
    @BindView(R.id.asset_id)
    TextView assetIdView;


    public VerifyAssetIdDialog() {
        // Required empty public constructor
    }

    public static VerifyAssetIdDialog newInstance(String assetIdPrefix, String assetId) {
        VerifyAssetIdDialog f = new VerifyAssetIdDialog();
        f.setCancelable(false);
        Bundle args = new Bundle();
        // Values travel in the arguments Bundle rather than in constructor parameters, so they
        // survive the framework recreating the fragment through the empty constructor.
        args.putString(ARG_ASSET_ID_PREFIX, assetIdPrefix);
        args.putString(ARG_ASSET_ID, assetId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are always set by newInstance; creating the dialog through the bare
        // constructor leaves getArguments() null, and this line would fail.
        assetIdPrefix = getArguments().getString(ARG_ASSET_ID_PREFIX);
        assetId = getArguments().getString(ARG_ASSET_ID);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customView = inflater.inflate(R.layout.dialog_verify_asset_id, null);
        ButterKnife.bind(this, customView);
        // Plain string concatenation: prefix "AB" and id "123" display as "AB123", and a null part
        // shows as the text "null".
        assetIdView.setText(assetIdPrefix + assetId);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setTitle(R.string.dlg_title_asset_id)
            .setView(customView)
        ;

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement VerifyAssetIdDialogListener; any other activity causes
        // a ClassCastException when the dialog attaches.
        mListener = (VerifyAssetIdDialogListener)activity;
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        // The replacement entry dialog is shown on the activity's fragment manager before this one
        // is dismissed.
        EnterAssetIdDialog.newInstance(assetIdPrefix).show(getActivity().getFragmentManager(), "EnterAssetIdDialog");
        dismiss();
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // The listener receives exactly the string that was displayed, with the prefix and id
        // already joined.
        mListener.onManualAssetIdVerified(assetIdPrefix + assetId);
        dismiss();
    }

    public interface VerifyAssetIdDialogListener {
        void onManualAssetIdVerified(String assetId);
    }
}
