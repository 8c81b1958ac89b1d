/*
 * Shows the card reader's connection state, serial number, firmware version, terminal setting
 * version and the start of its KSN in a small undimmed dialog pinned top right below the toolbar.
 * It also offers actions to reboot the reader, update its firmware or config, or reset it. Status
 * is refreshed when the dialog is built, on resume, and on every state machine change or error,
 * with listener callbacks posted to the UI thread. Between onResume and onPause the dialog is
 * registered as the reader's reset listener and as a state machine listener. Reboot and reset show
 * a progress dialog and post a timeout, and either onDeviceReset or that timeout closes both
 * dialogs.
 */
package com.garbevia.bestring.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvReaderStateMachine;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

@SuppressWarnings({"deprecation", "unused"})
public class WalkerStatusDialog extends DialogFragment implements EmvSwipeReader.EMVResetListener {

    @BindView(R.id.status)
    TextView statusView;
    @BindView(R.id.serial_number)
    TextView serialNumberView;
    @BindView(R.id.firmware_version)
    TextView firmwareVersionView;
    @BindView(R.id.terminal_setting_version)
    TextView terminalSettingVersionView;
    @BindView(R.id.ksn)
    TextView emvKSNView;

    // Shown during a reboot or reset; dismissProgressDialog hides it and drops the reference.
    private ProgressDialog progressDialog;
    // Holds the pending reboot or reset timeout, so that an early onDeviceReset can cancel it.
    private Handler dismissProgressDialogHandler;
    private Handler dismissDialogHandler;
    private BroadcastReceiver walkerDisconnectedReceiver;

    // Created in onResume, then removed and cleared in onPause, so a fresh listener is added each
    // time the dialog resumes.
    private EmvReaderStateMachine.StateChangeListener stateMachineListener;

    public static WalkerStatusDialog newInstance() {

        WalkerStatusDialog fragment = new WalkerStatusDialog();
        // Back presses and outside touches can close this dialog.
        fragment.setCancelable(true);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_walker_status, null);
        ButterKnife.bind(this, view);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder
                .setView(view);
        // Create the AlertDialog object and return it
        AlertDialog alertDialog = builder.create();

        // getWindow can return null, and positioning is skipped in that case.
        Window window = alertDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();

            // Pins the dialog top right and removes the dim so the screen behind stays visible.
            // The toolbar height is used as the y offset so the dialog sits below the toolbar.
            wlp.gravity = Gravity.TOP | Gravity.RIGHT;
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            wlp.y = (int) getResources().getDimension(R.dimen.toolbar_height);
            window.setAttributes(wlp);
        }

        // Fills the views before the first show; bind has already run above, so statusView is set.
        updateStatusViews();
        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers as the reader's reset listener so onDeviceReset can close the dialogs after a
        // reset; onPause clears it.
        FCSDeviceManager.getEmvSwipeReader().setEmvResetListener(this);

        updateStatusViews();

        // Start listening for state changes
        stateMachineListener = new EmvReaderStateMachine.StateChangeListener() {
            @Override
            public void onStateChanged(EmvReaderStateMachine.State oldState,
                                       EmvReaderStateMachine.State newState,
                                       EmvReaderStateMachine.Event event) {
                // Updates are posted with runOnUiThread because they touch views. Once the
                // fragment is detached getActivity returns null, and the update is dropped.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> updateStatusViews());
                }
            }

            @Override
            public void onError(Object errorObject) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> updateStatusViews());
                }
            }

            @Override
            public void onTransactionComplete(Object transactionResultObject) {
                // Not used here
            }
        };
        EmvReaderStateMachine.addListener(stateMachineListener);
    }

    @Override
    public void onPause() {
        // Undoes both registrations made in onResume, so a paused dialog gets no reader callbacks.
        FCSDeviceManager.getEmvSwipeReader().setEmvResetListener(null);
        if (stateMachineListener != null) {
            EmvReaderStateMachine.removeListener(stateMachineListener);
            stateMachineListener = null;
        }
        super.onPause();
    }

    private void updateStatusViews() {
        // Views are null until ButterKnife binds them, so an earlier call does nothing.
        if (statusView == null) {
            return;
        }
        statusView.setText(getString(R.string.label_value_connected, String.valueOf(EmvSwipeReader.isConnected())));
        
        // Show reader data when the state machine is ready or the reader is connected
        EmvReaderStateMachine.State currentState = EmvSwipeReader.getState();
        boolean isStateMachineReady = (currentState == EmvReaderStateMachine.State.READY);
        
        // Reader data is shown when the state is READY or the reader reports connected. Each value
        // that is null falls back to the no-response text individually.
        if (isStateMachineReady || EmvSwipeReader.isConnected()) {
            serialNumberView.setText(getString(R.string.label_value_serial_number,
                    EmvSwipeReader.getSerialNumber() != null ? EmvSwipeReader.getSerialNumber() : getString(R.string.text_no_response)));

            firmwareVersionView.setText(getString(R.string.label_value_firmware_version,
                    EmvSwipeReader.getFirmwareVersion() != null ? EmvSwipeReader.getFirmwareVersion() : getString(R.string.text_no_response)));
            
            terminalSettingVersionView.setText(getString(R.string.label_value_terminal_setting_version,
                    EmvSwipeReader.getTerminalSettingVersion() != null ? EmvSwipeReader.getTerminalSettingVersion() : getString(R.string.text_no_response)));

            emvKSNView.setText(getString(R.string.label_value_ksn, EmvSwipeReader.getFirstFourKSN() != null
                    ? EmvSwipeReader.getFirstFourKSN() : getString(R.string.text_no_response)));
        } else {
            // Fallback to default values
            serialNumberView.setText(getString(R.string.label_value_serial_number, getString(R.string.text_no_response)));
            firmwareVersionView.setText(getString(R.string.label_value_firmware_version, getString(R.string.text_no_response)));
            terminalSettingVersionView.setText(getString(R.string.label_value_terminal_setting_version, getString(R.string.text_no_response)));
            emvKSNView.setText(getString(R.string.label_value_ksn, getString(R.string.text_no_response)));
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btn_actions)
    void onActionsClick() {
        // The item order fixes the positions the switch maps below: 0 is reboot, 1 firmware
        // update, 2 config update and 3 reset.
        String[] actions = new String[]{getString(R.string.btn_reboot),
                getString(R.string.btn_update),
                getString(R.string.btn_update_config),
                getString(R.string.btn_reset),
                };

        new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme)
                .setTitle(R.string.dlg_title_cc_reader_actions)
                .setItems(actions, (dialog, location) -> {
                    switch (location) {
                        case 0:
                            onRebootClick();
                            break;
                        case 1:
                            onUpgradeClick();
                            break;
                        case 2:
                            onUpgradeConfigClick();
                            break;
                        case 3:
                            onResetClick();
                            break;
                        default:
                            //Do nothing
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btn_get_help)
    void onGetHelpClick() {
        GetHelpDialog getHelpDialog = new GetHelpDialog();
        // Help opens as a separate dialog, and this one stays open.
        getHelpDialog.show(getFragmentManager(), "GetHelpDialog");
    }

    // Shows the progress dialog and asks the reader to disconnect for a reboot. It then posts a
    // 5000 ms timeout that refreshes the device manager with the flag false and closes both
    // dialogs; onDeviceReset can close them sooner.
    void onRebootClick() {
        FirebaseLogUtils.getInstance().logEvent("WalkerStatusDialog_onRebootClick");

        progressDialog = DialogHelper.showProgressDialog(getActivity(), "rebooting reader, stand by");
        progressDialog.show();

        FCSDeviceManager.getEmvSwipeReader().disconnectWhenReboot();

        try {
            // new Handler() uses the looper of the current thread, which here is the UI thread
            // running the click, so the timeout also runs on it.
            dismissProgressDialogHandler = new Handler();
            dismissProgressDialogHandler.postDelayed(() -> {
                FCSDeviceManager.refresh("WalkerStatusDialog_onReboot_timeout", false);

                dismissProgressDialog();
                dismissDialog();
            }, 5000L);
        } catch (NullPointerException e) {
            e.printStackTrace();
            FCSDeviceManager.getEmvSwipeReader().init("WalkerStatusDialog_onRebootClick_error");
        }
    }

    private BroadcastReceiver getWalkerDisconnectedReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FCSDeviceManager.refresh("WalkerStatusDialog_walkerDisconnectedReceiver", true);

                try {
                    if (walkerDisconnectedReceiver != null) {
                        getActivity().unregisterReceiver(walkerDisconnectedReceiver);
                        walkerDisconnectedReceiver = null;
                    }

                    if (dismissDialogHandler != null) {
                        dismissDialogHandler.removeCallbacksAndMessages(null);
                        dismissDialogHandler = null;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } finally {
                    dismissDialog();
                }
            }
        };
    }

    void onUpgradeClick() {
        // Starts a firmware update with the activity and a null second argument, then closes this
        // dialog at once.
        EmvSwipeReader swipeReader = FCSDeviceManager.getEmvSwipeReader();
        swipeReader.updateFirmware(getActivity(), null);
        dismiss();
    }

    void onUpgradeConfigClick() {

        Activity activity = getActivity();
        EmvSwipeReader swipeReader = FCSDeviceManager.getEmvSwipeReader();

        // Needs both an attached activity and a reader. If either is missing, only an analytics
        // event is logged and the dialog stays open.
        if (activity != null && swipeReader != null) {
            // When the reader is not connected an alert is shown over this dialog. Otherwise the
            // config update starts and this dialog closes.
            if (!EmvSwipeReader.isConnected()) {
                FirebaseLogUtils.getInstance().logEvent("WalkerStatusDialog_onUpgradeConfigClick_reader_not_connected");

                DialogHelper.showOKAlert(activity, R.string.dlg_msg_walker_not_connected, R.string.dlg_title_credit_card_payments_disabled);
            } else {
                swipeReader.updateConfig(activity,null, null);
                dismiss();
            }
        } else {
            FirebaseLogUtils.getInstance().logEvent("WalkerStatusDialog_onUpgradeConfigClick_invalid_context");
        }
    }

    // Works like reboot but resets the reader and allows 20000 ms before the timeout. This timeout
    // refreshes the device manager with the flag true, where the reboot timeout passes false.
    void onResetClick() {
        FirebaseLogUtils.getInstance().logEvent("WalkerStatusDialog_onResetClick");

        progressDialog = DialogHelper.showProgressDialog(getActivity(), "resetting reader, stand by");
        progressDialog.show();

        FCSDeviceManager.getEmvSwipeReader().resetDevice();

        //Fires in case walker takes too long to reset
        dismissProgressDialogHandler = new Handler();
        dismissProgressDialogHandler.postDelayed(() -> {
            FCSDeviceManager.refresh("WalkerStatusDialog_reset_timeout", true);
            dismissProgressDialog();
            dismissDialog();
        }, 20000L);
    }

    // Timeouts and reader callbacks can arrive after the fragment is already gone or its state is
    // saved, and dismiss can throw then. The exception is printed and ignored.
    private void dismissDialog() {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceReset() {
        FirebaseLogUtils.getInstance().logEvent("WalkerStatusDialog_onDeviceReset");
        //Fires when walker resets
        dismissProgressDialog();
        dismissDialog();
    }

    private void dismissProgressDialog() {
        try {
            // The pending timeout is removed first so it cannot fire after an early close. The
            // progress reference is cleared only when the dialog was still showing.
            if (dismissProgressDialogHandler != null) {
                dismissProgressDialogHandler.removeCallbacksAndMessages(null);
                dismissProgressDialogHandler = null;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
