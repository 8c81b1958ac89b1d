/*
 * Lets the user pick one asset ID prefix from nine buttons, then opens EnterAssetIdDialog with
 * that prefix followed by a hyphen. Each prefix handler marks its own button selected, clears the
 * other eight, stores the prefix in assetIdPrefix and enables the OK button, so the buttons act as
 * a single-choice group. On Android 9 and later the three YMY buttons are hidden when the dialog
 * is created. The back button goes to LocateAssetIdDialog instead. Both paths show the next dialog
 * on the activity's fragment manager before dismissing this one.
 */
package com.garbevia.bestring.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

public class SelectAssetIdPrefixDialog extends DialogFragment {
    /**
     * Null until a prefix button is clicked; every prefix handler sets it, and only onOKClick
     * reads it.
     */
    private String assetIdPrefix;

    @BindView(R.id.btn_astro19)
    Button btnAstro19;

    @BindView(R.id.btn_astro20)
    Button btnAstro20;

    @BindView(R.id.btn_s6lite22)
    Button btnS6Lite22;

    @BindView(R.id.btn_s6lite23)
    Button btnS6Lite23;

    @BindView(R.id.btn_s6lite24)
    Button btnS6Lite24;

    @BindView(R.id.btn_ymy5g)
    Button btnYMY5G;

    @BindView(R.id.btn_ymy17)
    Button btnYMY17;

    @BindView(R.id.btn_ymy10)
    Button btnYMY10;

    @BindView(R.id.btn_wsc22)
    Button btnWSC22;

    /**
     * The prefix handlers enable it; its starting state comes from the layout.
     */
    @BindView(R.id.btn_ok)
    Button btnOK;

    public static SelectAssetIdPrefixDialog newInstance() {
        SelectAssetIdPrefixDialog fragment = new SelectAssetIdPrefixDialog();
        // Not cancelable, so the user leaves only through the OK and back buttons.
        fragment.setCancelable(false);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View content = inflater.inflate(R.layout.dialog_select_asset_id_prefix, null);
        // Binds the annotated buttons and click handlers, including btn_back, which has a handler
        // but no field.
        ButterKnife.bind(this, content);

        // Hidden buttons stay bound, so the handlers below can still call setSelected on them.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Hide the YMY prefix options on Android 9 and later.
            btnYMY5G.setVisibility(View.GONE);
            btnYMY17.setVisibility(View.GONE);
            btnYMY10.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_asset_id).setView(content);
        return builder.create();
    }

    /**
     * Worked case: tapping this after S6 Lite 23 was chosen clears that button, selects this one
     * and replaces the prefix with the btn_astro19 string. A later OK then opens
     * EnterAssetIdDialog with that text plus "-".
     */
    @OnClick(R.id.btn_astro19)
    void onAstro19Click() {
        btnAstro19.setSelected(true);
        btnAstro20.setSelected(false);
        btnS6Lite22.setSelected(false);
        btnS6Lite23.setSelected(false);
        btnS6Lite24.setSelected(false);
        btnYMY5G.setSelected(false);
        btnYMY17.setSelected(false);
        btnYMY10.setSelected(false);
        btnWSC22.setSelected(false);
        // The prefix is the string resource's text, so editing that resource changes what is
        // passed on.
        assetIdPrefix = getString(R.string.btn_astro19);
        btnOK.setEnabled(true);
    }

    /**
     * Same single-choice pattern. A new prefix button must be added to the deselect list in every
     * handler, or two buttons can show as selected at once.
     */
    @OnClick(R.id.btn_astro20)
    void onAstro20Click() {
        btnAstro19.setSelected(false);
        btnAstro20.setSelected(true);
        btnS6Lite22.setSelected(false);
        btnS6Lite23.setSelected(false);
        btnS6Lite24.setSelected(false);
        btnYMY5G.setSelected(false);
        btnYMY17.setSelected(false);
        btnYMY10.setSelected(false);
        btnWSC22.setSelected(false);
        assetIdPrefix = getString(R.string.btn_astro20);
        btnOK.setEnabled(true);
    }

    /**
     * Selects S6 Lite 22 and clears the rest, as above.
     */
    @OnClick(R.id.btn_s6lite22)
    void onS6Lite22Click() {
        btnAstro19.setSelected(false);
        btnAstro20.setSelected(false);
        btnS6Lite22.setSelected(true);
        btnS6Lite23.setSelected(false);
        btnS6Lite24.setSelected(false);
        btnYMY5G.setSelected(false);
        btnYMY17.setSelected(false);
        btnYMY10.setSelected(false);
        btnWSC22.setSelected(false);
        assetIdPrefix = getString(R.string.btn_s6lite22);
        btnOK.setEnabled(true);
    }

    /**
     * Selects S6 Lite 23 and clears the rest, as above.
     */
    @OnClick(R.id.btn_s6lite23)
    void onS6Lite23Click() {
        btnAstro19.setSelected(false);
        btnAstro20.setSelected(false);
        btnS6Lite22.setSelected(false);
        btnS6Lite23.setSelected(true);
        btnS6Lite24.setSelected(false);
        btnYMY5G.setSelected(false);
        btnYMY17.setSelected(false);
        btnYMY10.setSelected(false);
        btnWSC22.setSelected(false);
        assetIdPrefix = getString(R.string.btn_s6lite23);
        btnOK.setEnabled(true);
    }

    @OnClick(R.id.btn_s6lite24)
    void onS6Lite24Click() {
        btnAstro19.setSelected(false);
        btnAstro20.setSelected(false);
        btnS6Lite22.setSelected(false);
        btnS6Lite23.setSelected(false);
        btnS6Lite24.setSelected(true);
        btnYMY5G.setSelected(false);
        btnYMY17.setSelected(false);
        btnYMY10.setSelected(false);
        btnWSC22.setSelected(false);
        // This prefix is the literal S6LITE24 rather than a string resource, so resource edits do
        // not affect it.
        assetIdPrefix = "S6LITE24";
        btnOK.setEnabled(true);
    }

    /**
     * Like the other YMY handlers, reachable only below Android 9, since the button is hidden
     * otherwise.
     */
    @OnClick(R.id.btn_ymy5g)
    void onYMY5GClick() {
        btnAstro19.setSelected(false);
        btnAstro20.setSelected(false);
        btnS6Lite22.setSelected(false);
        btnS6Lite23.setSelected(false);
        btnS6Lite24.setSelected(false);
        btnYMY5G.setSelected(true);
        btnYMY17.setSelected(false);
        btnYMY10.setSelected(false);
        btnWSC22.setSelected(false);
        assetIdPrefix = getString(R.string.btn_ymy5g);
        btnOK.setEnabled(true);
    }

    /**
     * Selects YMY17 and clears the rest; reachable only below Android 9.
     */
    @OnClick(R.id.btn_ymy17)
    void onYMY17lick() {
        btnAstro19.setSelected(false);
        btnAstro20.setSelected(false);
        btnS6Lite22.setSelected(false);
        btnS6Lite23.setSelected(false);
        btnS6Lite24.setSelected(false);
        btnYMY5G.setSelected(false);
        btnYMY17.setSelected(true);
        btnYMY10.setSelected(false);
        btnWSC22.setSelected(false);
        assetIdPrefix = getString(R.string.btn_ymy17);
        btnOK.setEnabled(true);
    }

    /**
     * Selects YMY10 and clears the rest; reachable only below Android 9.
     */
    @OnClick(R.id.btn_ymy10)
    void onYMY10Click() {
        btnAstro19.setSelected(false);
        btnAstro20.setSelected(false);
        btnS6Lite22.setSelected(false);
        btnS6Lite23.setSelected(false);
        btnS6Lite24.setSelected(false);
        btnYMY5G.setSelected(false);
        btnYMY17.setSelected(false);
        btnYMY10.setSelected(true);
        btnWSC22.setSelected(false);
        assetIdPrefix = getString(R.string.btn_ymy10);
        btnOK.setEnabled(true);
    }

    /**
     * Selects WSC22 and clears the rest, as above.
     */
    @OnClick(R.id.btn_wsc22)
    void onWSC22Click() {
        btnAstro19.setSelected(false);
        btnAstro20.setSelected(false);
        btnS6Lite22.setSelected(false);
        btnS6Lite23.setSelected(false);
        btnS6Lite24.setSelected(false);
        btnYMY5G.setSelected(false);
        btnYMY17.setSelected(false);
        btnYMY10.setSelected(false);
        btnWSC22.setSelected(true);
        assetIdPrefix = getString(R.string.btn_wsc22);
        btnOK.setEnabled(true);
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // The hyphen is appended here, so a prefix text P makes the next dialog start from "P-".
        EnterAssetIdDialog newFragment = EnterAssetIdDialog.newInstance(assetIdPrefix + "-");
        // Shown through the activity's framework fragment manager, matching the
        // android.app.DialogFragment this class extends.
        newFragment.show(getActivity().getFragmentManager(), "EnterAssetIdDialog");
        // Dismissed after show, so the next dialog is already queued when this one closes.
        dismiss();
    }

    @OnClick(R.id.btn_back)
    void onBackClick() {
        // Returns to the locate step; the chosen prefix is dropped along with this fragment.
        LocateAssetIdDialog newFragment = LocateAssetIdDialog.newInstance();
        newFragment.show(getActivity().getFragmentManager(), "LocateAssetIdDialog");
        dismiss();
    }
}
