/*
 * Shows a single-message dialog that is rebuilt on each creation. The message is made from the
 * Android secure id, two values the app stored in its private preferences, and constant version
 * values, and each missing value is replaced by the localized not-available text. It keeps no
 * state and has no listener.
 */
package com.garbevia.bestring.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import com.garbevia.bestring.R;

/**
 * Identifies the tablet before anyone is logged in: its Android device id, its asset id and tablet
 * id as registered with the server, and the app version. Opened from the app icon on the company
 * login screen.
 */
public class DeviceIdInformationDialog extends DialogFragment {

    public static DeviceIdInformationDialog newInstance() {
        DeviceIdInformationDialog dialog = new DeviceIdInformationDialog();
        // setCancelable(true) lets back or an outside tap close it, as well as OK.
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SharedPreferences preferences = getActivity().getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        String assetId = preferences.getString("com.garbevia.bestring.pref.ASSET_ID", null);
        // An id of 0 or below is shown as not available; 0 is also what an absent key returns.
        long tabletId = preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L);
        String notAvailable = getString(R.string.text_not_available);

        // The message resource takes five arguments in this order. The last two are constants in
        // this code, not read from the installed package.
        String message = getString(R.string.dlg_msg_device_id_information,
                deviceId != null ? deviceId : notAvailable,
                assetId != null ? assetId : notAvailable,
                tabletId > 0 ? String.valueOf(tabletId) : notAvailable,
                "6.1.59",
                539);

        // The positive button has a null listener, so it only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_title_device_id_information)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, null)
                .create();
    }
}
