/*
 * Shows a fixed instruction layout and passes on to the prefix step. Its only state is the bound
 * layout, and both buttons end in dismiss.
 */
package com.garbevia.bestring.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

/**
 * First step of entering an asset id by hand: tells the user where to find the asset id label on
 * the tablet. OK goes on to SelectAssetIdPrefixDialog; Cancel closes the dialog.
 */
public class LocateAssetIdDialog extends DialogFragment {

    /**
     * Not cancelable, so the dialog is left only through OK or Cancel.
     */
    public static LocateAssetIdDialog newInstance() {
        LocateAssetIdDialog fragment = new LocateAssetIdDialog();
        fragment.setCancelable(false);
        return fragment;
    }

    /**
     * The layout is inflated with no parent, which the lint suppression allows; the AlertDialog
     * provides its container.
     */
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_locate_asset_id, null);
        // Binding attaches btn_ok and btn_cancel to the handlers below; no fields are bound.
        ButterKnife.bind(this, content);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_asset_id).setView(content);
        // No AlertDialog buttons are added; closing happens only in the layout buttons' handlers.
        return builder.create();
    }

    /**
     * Cancel reports nothing and starts no next step.
     */
    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        dismiss();
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // The next step is shown through the activity's fragment manager before this one closes.
        SelectAssetIdPrefixDialog.newInstance().show(getActivity().getFragmentManager(), "SelectAssetIdPrefixDialog");
        dismiss();
    }
}
