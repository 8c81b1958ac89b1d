/*
 * Builds an AlertDialog whose message reports three yes/no states: the peripheral's connection,
 * whether RFID reading started, and the reader-disabled flag. While the fragment is resumed, a
 * broadcast receiver listens for FCSDeviceManager's reader-status broadcast and rewrites the
 * message on each one. The receiver is registered in onResume and unregistered in onPause, and
 * these two calls must stay paired. The Reconnect button asks FCSDeviceManager to refresh the
 * devices. The status that follows arrives through the same broadcast.
 */
package com.garbevia.bestring.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.RFIDPeripheral;

/**
 * Status of the USB RFID reader: whether it is connected, whether it is reading tags, and whether
 * the loaded menu disabled it. The text follows the reader while the dialog is shown. "Reconnect"
 * looks for the reader again.
 */
public class RFIDStatusDialog extends DialogFragment {

    /**
     * A single instance lives for the whole fragment, so onPause can unregister the same object
     * that onResume registered.
     */
    private final BroadcastReceiver rfidReaderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMessage();
        }
    };

    public static RFIDStatusDialog newInstance() {
        RFIDStatusDialog dialog = new RFIDStatusDialog();
        // Unlike the other dialogs, back and outside taps may close this one.
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The first message is computed here. updateMessage replaces it later. The Reconnect
        // lambda passes a caller tag and true to FCSDeviceManager.refresh. Close has no listener
        // and only dismisses.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_title_rfid_reader_status)
                .setMessage(getStatusMessage())
                .setPositiveButton(R.string.btn_reconnect, (dialog, which) ->
                        FCSDeviceManager.refresh("RFIDStatusDialog_onReconnectClick", true))
                .setNegativeButton(R.string.btn_close, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        getActivity().registerReceiver(rfidReaderReceiver,
                new IntentFilter(FCSDeviceManager.BROADCAST_RFID_READER_CHANGED_STATUS), Context.RECEIVER_NOT_EXPORTED);
        // Catches changes that happened while the fragment was paused and the receiver was not
        // registered.
        updateMessage();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(rfidReaderReceiver);
        super.onPause();
    }

    private void updateMessage() {
        // getDialog is null before onCreateDialog and after the dialog is destroyed, and isAdded
        // fails once the fragment is detached. Either case skips the update, because getString
        // needs an attached fragment.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null && isAdded()) {
            dialog.setMessage(getStatusMessage());
        }
    }

    private String getStatusMessage() {
        // The three yes/no strings fill the format in this order: connected, reading started,
        // disabled by the menu.
        return getString(R.string.dlg_msg_rfid_reader_status,
                getString(RFIDPeripheral.isConnected() ? R.string.text_yes : R.string.text_no),
                getString(FCSDeviceManager.getRFIDStarted() ? R.string.text_yes : R.string.text_no),
                getString(BaseActivity.isRfidReaderDisabled() ? R.string.text_yes : R.string.text_no));
    }
}
