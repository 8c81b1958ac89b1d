/*
 * Shows how many batched orders, voids and logs are still stored on the device, read from their
 * DAOs when the dialog is built, and starts the three upload services from the positive button.
 * The counts are not refreshed while the dialog is open; they are read again each time it is
 * created.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;

import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.BatchedLogDao;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.daos.VoidedOrderDao;
import com.garbevia.bestring.services.BatchedLogUploadService;
import com.garbevia.bestring.services.BatchedOrderUploadService;
import com.garbevia.bestring.services.VoidedOrderUploadService;

/**
 * What is still waiting on the tablet to be sent: batched orders, voids and logs. "Upload now"
 * starts their upload services at once instead of waiting for the next run.
 */
public class BatchesInfoDialog extends DialogFragment {

    /**
     * Cancelable, so back or a touch outside just closes it; no host is told either way.
     */
    public static BatchesInfoDialog newInstance() {
        BatchesInfoDialog dialog = new BatchesInfoDialog();
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // The counts are read on the calling thread every time the dialog is created, including
        // when it is recreated after a configuration change.
        long ordersCount = new BatchedOrderDao(activity).getBatchedOrdersCount();
        long voidsCount = new VoidedOrderDao(activity).getBatchedVoidsCount();
        long logsCount = new BatchedLogDao(activity).getBatchedLogsCount();

        // The message format takes the three counts in this order: orders, voids, logs.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.dlg_title_batches_info)
                .setMessage(getString(R.string.dlg_msg_batches_info, ordersCount, voidsCount, logsCount))
                .setPositiveButton(R.string.btn_upload_now, (dialog, which) -> {
                    // Each service is started on its own, so one that cannot start does not keep
                    // the others from running.
                    startUploadService(activity, BatchedOrderUploadService.class);
                    startUploadService(activity, VoidedOrderUploadService.class);
                    startUploadService(activity, BatchedLogUploadService.class);
                })
                .setNegativeButton(R.string.btn_close, null)
                .create();
    }

    /**
     * Starts one service by explicit Intent. Any exception from startService is printed and
     * swallowed, so the button's handler never throws.
     */
    private static void startUploadService(Activity activity, Class<?> serviceClass) {
        try {
            activity.startService(new Intent(activity, serviceClass));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
