/*
 * Shows a prompt to tap a wristband and, while resumed, listens for tag reads from an RFID
 * broadcast and from NFC foreground dispatch, handing each UID to the hosting activity. The host
 * must implement WristbandDialogListener, which onAttach casts it to. onResume registers the
 * receiver and starts the reader, and onPause undoes both and dismisses. A swipe the listener
 * accepts unregisters the receiver and dismisses the dialog. A rejected swipe restarts the reader
 * with the startWalker value that onResume chose, and Cancel unregisters the receiver and reports
 * onWristbandCancelled.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.StationCartActivity;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.tools.devices.DeviceNFCReader;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class WristbandDialog extends DialogFragment {

    private final static String TAG = WristbandDialog.class.getCanonicalName();

    protected NfcAdapter mNfcAdapter;
    /**
     * Set from the host activity in onAttach; every use checks for null first, so swipes and
     * cancels before attach still work without a listener.
     */
    protected WristbandDialogListener mListener;
    /**
     * Chosen in onResume and reused by the receiver, so a rejected swipe re-arms the reader in the
     * same mode it was started in.
     */
    protected boolean startWalker;
    protected Menu menu;

    @BindView(R.id.btn_cancel) Button negativeButton;
    @BindView(R.id.image) ImageView imageView;
    @BindView(R.id.tv_title) TextView scanWristbandTextView;

    /**
     * Non-null only while registered; every unregister path nulls it so the same receiver is never
     * unregistered twice.
     */
    private BroadcastReceiver rfidReceiver;

    /**
     * onWristbandSwiped returns whether the UID was accepted; false keeps the dialog open and
     * re-arms the reader.
     */
    public interface WristbandDialogListener {
        boolean onWristbandSwiped(String uid);
        void onWristbandCancelled();
    }

    public static WristbandDialog newInstance() {
        return new WristbandDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FirebaseLogUtils.getInstance().logEvent("WristbandDialog_onCreateDialog");
        // Bound before the builder runs, because the StationCartActivity branch below uses
        // imageView and scanWristbandTextView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_wristband, null);
        ButterKnife.bind(this, view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_use_wristband)
                .setView(view);

        // At a station cart the tap illustration replaces the text title.
        if (getActivity() instanceof StationCartActivity) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.img_walker_tap_wristband);
            scanWristbandTextView.setVisibility(View.GONE);
        }

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        menu = ShoppingCart.getInstance().getMenu();
        // With no menu, onResume returns before registering the receiver or starting any reader,
        // so the dialog stays up with no input source until cancelled or paused.
        if (menu == null) {
            FirebaseLogUtils.getInstance().logEvent("WristbandDialog_menu_not_found");
            return;
        }
        
        rfidReceiver = getRfidReceiver();
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts that are not sent by other
        // apps.
        getActivity().registerReceiver(rfidReceiver, new IntentFilter(
                "com.garbevia.tools.device.RFID_TAG_READ"), Context.RECEIVER_NOT_EXPORTED);

        // getDefaultAdapter returns null on devices without NFC, so foreground dispatch is only
        // set up when an adapter exists.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(getActivity().getApplicationContext());
        if (mNfcAdapter != null) {
            DeviceNFCReader.setupForegroundDispatch(getActivity(), mNfcAdapter);
        }

        // The RFID reader is started here only while the menu's tender settings leave it enabled.
        if (!ShoppingCart.getInstance().getMenu().getTenderTypes().getOpenLoop()
                .isRfidReaderDisabled()) {
            this.startWalker = false;
            FirebaseLogUtils.getInstance().logEvent("WristbandDialog_startRfidReader1");
            FCSDeviceManager.startRfidReader(startWalker);
        }
        
        // A WisePOS E or a disconnected swipe reader gives startWalker false; otherwise it is true
        // and the reader starts again. For example, with the RFID reader enabled on a connected
        // non-WisePOS device, the reader is started at the earlier call with false and then here
        // with true.
        if (EmvSwipeReader.isWisePOSE() || !EmvSwipeReader.isConnected()) {
            this.startWalker = false;
            Map<String, Object> data = new HashMap<>();
            data.put("startWalker", this.startWalker);
            FirebaseLogUtils.getInstance().logEvent("WristbandDialog_startRfidReader3", data);
            // Started above already while the RFID reader is enabled; while it is disabled, only a
            // WisePOS E's own contactless reader is started.
            if (menu.getTenderTypes().getOpenLoop().isRfidReaderDisabled() && EmvSwipeReader.isWisePOSE()) {
                FCSDeviceManager.startRfidReader(startWalker);
            }
        } else {
            this.startWalker = true;
            Map<String, Object> data = new HashMap<>();
            data.put("startWalker", this.startWalker);
            FirebaseLogUtils.getInstance().logEvent("WristbandDialog_startRfidReader2", data);
            FCSDeviceManager.startRfidReader(startWalker);
        }
        // Without this, a tap outside would close the dialog without going through the cancel path
        // or notifying the listener.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onAttach(Activity activity) {
        FirebaseLogUtils.getInstance().logEvent("WristbandDialog_onAttach");
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // WristbandDialogListener.
        mListener = (WristbandDialogListener) activity;
    }

    @Override
    public void onPause() {
        FirebaseLogUtils.getInstance().logEvent("WristbandDialog_onPause");
        super.onPause();

        // Any failure while tearing down is printed so that dismissal below still runs.
        try {
            if (rfidReceiver != null) {
                getActivity().unregisterReceiver(rfidReceiver);
                rfidReceiver = null;
            }
            if (mNfcAdapter != null) {
                DeviceNFCReader.stopForegroundDispatch(getActivity(), mNfcAdapter);
            }
            // Called even when onResume returned early and started nothing.
            FCSDeviceManager.stopRfidReader(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        dismissDialog();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        if (rfidReceiver != null) {
            getActivity().unregisterReceiver(rfidReceiver);
            rfidReceiver = null;
        }
        dismissDialog();
        if (mListener != null) {
            mListener.onWristbandCancelled();
        }
    }

    private BroadcastReceiver getRfidReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The UID may be null if the broadcast carries no such extra; it is passed on
                // unchanged.
                String uid = intent.getStringExtra("com.garbevia.tools.device.EXTRA_UID");

                Map<String, Object> data = new HashMap<>();
                data.put("uid", uid);
                data.put("mListener_isnull", mListener == null);
                FirebaseLogUtils.getInstance().logEvent("WristbandDialog_rfid_receiver", data);

                // Without a listener every swipe counts as valid
                boolean isSwipeValid = mListener != null ? mListener.onWristbandSwiped(uid) : true;
                if (isSwipeValid) {
                    // stop listening
                    if (rfidReceiver != null) {
                        getActivity().unregisterReceiver(rfidReceiver);
                        rfidReceiver = null;
                    }

                    dismissDialog();
                } else {
                    // The receiver stays registered, so the next tap is handled by this same
                    // receiver.
                    FCSDeviceManager.startRfidReader(startWalker);
                }
            }
        };
    }

    /**
     * Stops NFC dispatch and then stops the reader asynchronously on the main thread. The receiver
     * is unregistered right after subscribing, without waiting for the stop to finish. A non-null
     * callback hears the outcome once, through onCompleted or onError.
     */
    private void stopRfidReader(@Nullable final StopRfidCallback callback) {
        Map<String, Object> data = new HashMap<>();
        data.put("rfidReceiver_is_null", rfidReceiver == null);

        if (rfidReceiver != null) {
            if (mNfcAdapter != null) {
                DeviceNFCReader.stopForegroundDispatch(getActivity(), mNfcAdapter);
            }
            try {
                FCSDeviceManager.observableStopRfidReader(true, 60L)
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Void>() {
                            @Override
                            public void onCompleted() {
                                Map<String, Object> data = new HashMap<>();
                                data.put("callback_is_null", callback == null);
                                FirebaseLogUtils.getInstance().logEvent("WristbandDialog_stopRfidReader_completed", data);
                                if (callback != null) {
                                    callback.onCompleted();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Map<String, Object> data = new HashMap<>();
                                data.put("error", e.getMessage());
                                data.put("throwable", e.toString());
                                data.put("callback_is_null", callback == null);
                                FirebaseLogUtils.getInstance().logEvent("WristbandDialog_stopRfidReader_error1", data);
                                if (callback != null) {
                                    callback.onError(e);
                                }
                            }

                            @Override
                            public void onNext(Void aVoid) {
                                // NO OP
                            }
                        });
                getActivity().unregisterReceiver(rfidReceiver);

                FirebaseLogUtils.getInstance().logEvent("WristbandDialog_stopRfidReader", data);
            } catch (RuntimeException e) {
                data.put("error", e.toString());
                FirebaseLogUtils.getInstance().logEvent("WristbandDialog_stopRfidReader_error2", data);
                e.printStackTrace();
            }
            // Cleared even when the RuntimeException path skipped the unregister call.
            rfidReceiver = null;
        }
    }

    /**
     * Any exception from dismiss is printed rather than propagated, so onPause, the cancel click
     * and the receiver can all call this without guarding.
     */
    private void dismissDialog() {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the result of stopRfidReader: onCompleted when the stop observable completes,
     * onError with its throwable.
     */
    public interface StopRfidCallback {
        void onCompleted();
        void onError(Throwable e);
    }
}
