/*
 * Shows a QR code bitmap for an order and polls the order server until the order's semi-fungible
 * token transaction is approved. While the fragment is resumed, a Handler runs
 * verifyIfSTFIsApproved 2.5 seconds after each start. Each response either ends the dialog with
 * onSFTVerificationSuccess or calls start again for the next poll. The started flag is shared
 * between the lifecycle methods and the request callbacks, so a response that arrives after pause
 * or cancel does nothing. The host context must implement SFTQRCodeDialogListener.
 */
package com.garbevia.bestring.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.SemiFungibleTokenTransactionStatus;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.SFTStatusResponse;

import java.util.Locale;

public class SFTQRCodeDialog extends DialogFragment {
    private static final String TAG = SFTQRCodeDialog.class.getName();

    public interface SFTQRCodeDialogListener {
        void onSFTVerificationSuccess();
        void onSFTDialogCancelled();
    }

    private static final String ARG_BITMAP = "bitmap";
    private static final String ARG_ORDER_ID = "order_id";

    @BindView(R.id.qr_code)
    ImageView qrCodeView;

    @BindView(R.id.btn_cancel)
    Button btnCancel;

    /**
     * Read from the arguments in onCreateDialog, before onResume starts polling, and placed into
     * the request path.
     */
    private long orderId;

    /**
     * True while polling should continue. stop and the success branch clear it, and both request
     * callbacks check it.
     */
    private boolean started = false;
    /**
     * Bound to the looper of the thread that creates the fragment, so polls and their rescheduling
     * run on that thread.
     */
    private Handler handler = new Handler();
    private Runnable runnable = this::verifyIfSTFIsApproved;

    private SFTQRCodeDialogListener listener;

    /**
     * The bitmap goes into the arguments Bundle as a Parcelable, so it is kept if the framework
     * recreates the fragment.
     */
    public static SFTQRCodeDialog newInstance(long orderId, Bitmap bitmap) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_BITMAP, bitmap);
        args.putLong(ARG_ORDER_ID, orderId);
        SFTQRCodeDialog fragment = new SFTQRCodeDialog();
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host does not implement SFTQRCodeDialogListener.
        listener = (SFTQRCodeDialogListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View content = inflater.inflate(R.layout.dialog_sft_qr_code, null);
        ButterKnife.bind(this, content);

        Bitmap bitmap = getArguments().getParcelable(ARG_BITMAP);
        orderId = getArguments().getLong(ARG_ORDER_ID);
        qrCodeView.setImageBitmap(bitmap);

        builder.setView(content);
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume schedules one enabling of the cancel button 10 seconds later, on a separate
        // Handler that stop does not clear.
        new Handler().postDelayed(() -> btnCancel.setEnabled(true), 10000L);

        start();
    }

    @Override
    public void onPause() {
        // Stopping here means no poll fires while the dialog is in the background; onResume starts
        // polling again.
        stop();
        super.onPause();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        // Stops before dismissing, so an in-flight response finds started false and neither
        // dismisses again nor reschedules.
        stop();
        dismiss();
        listener.onSFTDialogCancelled();
    }

    private void stop() {
        started = false;
        handler.removeCallbacks(runnable);
    }

    private void start() {
        started = true;
        // Clearing any pending run first keeps at most one poll queued, even when start is called
        // repeatedly. For example, the first poll runs 2.5 s after resume, and if the third reply
        // is the approval it arrives at about 7.5 s plus network time.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 2500);
    }

    private void verifyIfSTFIsApproved() {
        Log.i(TAG, "??????????? Verifying with the server");
        // A single-try request; repeats come only from the callbacks calling start.
        VolleyManager.executeSingleTryOrderServerRequest(
                Request.Method.GET,
                String.format(Locale.US, "/api/v1/orders/%d/semiFungibleTokenTransactionStatus", orderId),
                SFTStatusResponse.class,
                null,
                (response) -> {
                    Log.i(TAG, "??????????? Response code " + String.valueOf(response.code));
                    // The content is read only when the code is OK. Any other code, or any
                    // status but APPROVED, leads to another poll.
                    if (started && (response.code == FCSResponse.Code.OK) &&
                            (response.content.getStatus() == SemiFungibleTokenTransactionStatus.APPROVED)) {
                        Log.e(TAG, "??????????? SUCCESS");
                        started = false;
                        dismiss();
                        listener.onSFTVerificationSuccess();
                    } else if (started) {
                        Log.e(TAG, "??????????? Error from server: " + String.valueOf(response.code) + " | " + response.message);
                        start();
                    }
                },
                (volleyError) -> {
                    Log.e(TAG, "??????????? Error from server", volleyError);
                    // A Volley error also leads to another poll rather than ending the dialog.
                    if (started) {
                        start();
                    }
                });
    }
}
