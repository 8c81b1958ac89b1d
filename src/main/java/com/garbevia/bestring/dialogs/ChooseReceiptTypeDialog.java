/*
 * Shows a list of receipt print choices and forwards the tapped row to a
 * ChooseReceiptTypeListener. The listener passed to newInstance lives only in a field. When that
 * field is empty at build time, for example after recreation, the target fragment and then the
 * activity are tried. The row position in R.array.print_options picks the callback: 0 customer, 1
 * merchant, 2 bar printer, 3 kitchen printer, 4 all receipts.
 */
package com.garbevia.bestring.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.garbevia.bestring.R;

public class ChooseReceiptTypeDialog extends DialogFragment {

    public interface ChooseReceiptTypeListener {
        void onCustomerCopySelected();
        void onMerchantCopySelected();
        void onBarPrinterCopiesSelected();
        void onKitchenPrinterCopiesSelected();
        void onAllReceiptsSelected();
    }

    private ChooseReceiptTypeListener chooseReceiptTypeListener;

    /**
     * The listener is held only in a field, not in the arguments. After recreation the target
     * fragment (a fragment listener) or the activity is used as the listener if it implements it.
     */
    public static ChooseReceiptTypeDialog newInstance(ChooseReceiptTypeListener chooseReceiptTypeListener) {
        ChooseReceiptTypeDialog dialog = new ChooseReceiptTypeDialog();
        dialog.setChooseReceiptTypeListener(chooseReceiptTypeListener);
        // Registering a fragment listener as the target fragment lets the fragment manager restore
        // it after recreation, when the field is lost.
        if (chooseReceiptTypeListener instanceof Fragment) {
            dialog.setTargetFragment((Fragment) chooseReceiptTypeListener, 0);
        }

        return dialog;
    }

    private void setChooseReceiptTypeListener(ChooseReceiptTypeListener chooseReceiptTypeListener) {
        this.chooseReceiptTypeListener = chooseReceiptTypeListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A listener given to newInstance takes priority; the fallbacks are checked only when the
        // field is null.
        if (chooseReceiptTypeListener == null) {
            if (getTargetFragment() instanceof ChooseReceiptTypeListener) {
                chooseReceiptTypeListener = (ChooseReceiptTypeListener) getTargetFragment();
            } else if (getActivity() instanceof ChooseReceiptTypeListener) {
                chooseReceiptTypeListener = (ChooseReceiptTypeListener) getActivity();
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_title_choose_receipt_to_print)
                .setItems(R.array.print_options, (dialog, which) -> {
                    // With no listener found, a tap only closes the dialog and no callback runs.
                    if (chooseReceiptTypeListener == null) {
                        return;
                    }
                    // Positions outside 0 to 4 fall through with no callback.
                    switch (which) {
                        case 0:
                            chooseReceiptTypeListener.onCustomerCopySelected();
                            break;

                        case 1:
                            chooseReceiptTypeListener.onMerchantCopySelected();
                            break;

                        case 2:
                            chooseReceiptTypeListener.onBarPrinterCopiesSelected();
                            break;

                        case 3:
                            chooseReceiptTypeListener.onKitchenPrinterCopiesSelected();
                            break;

                        case 4:
                            chooseReceiptTypeListener.onAllReceiptsSelected();
                            break;
                    }
                });

        return builder.create();
    }
}
