/*
 * newInstance keeps the combo and the listener in fields, and onCreateDialog lists the combo's
 * selections in a RecyclerView whose adapter stores picks on those selections. The adapter reports
 * every pick through onComboSelectionProductSelected, which rechecks the selections and sets OK's
 * enabled state. Both buttons call the listener first and then dismiss.
 */
package com.garbevia.bestring.dialogs.standalone;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.PortraitComboSelectionsAdapter;
import com.garbevia.bestring.models.ComboSelection;
import com.garbevia.bestring.models.DisplayProduct;

/**
 * Fills the selections of a combo product: one product per selection, each with its modifiers.
 * The picks are stored on the combo's selections (preset ones, when editing a cart line, are
 * shown checked). OK, enabled once every selection has a product, hands the combo back; Cancel
 * clears the picks so the combo starts empty the next time.
 */
public class ComboDialog extends DialogFragment implements PortraitComboSelectionsAdapter.ComboSelectionsAdapterListener {

    @BindView(R.id.combo_selections)
    RecyclerView selectionsView;

    @BindView(R.id.btn_ok)
    Button okButton;

    /**
     * Shared with the caller: the selections it holds are changed in place, both by picking and by
     * Cancel.
     */
    private DisplayProduct combo;

    private ComboDialogListener mListener;

    public static ComboDialog newInstance(DisplayProduct combo, ComboDialogListener listener) {
        ComboDialog dialog = new ComboDialog();
        dialog.combo = combo;
        dialog.mListener = listener;
        // The host waits for one of the two callbacks, so back and outside taps do not close it.
        dialog.setCancelable(false);
        return dialog;
    }

    public ComboDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The combo and the listener live only in this instance; a dialog recreated by the system
        // has neither, so it goes away without showing.
        if (combo == null || mListener == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_combo, null);
        ButterKnife.bind(this, view);

        // Run once before the list appears, so OK starts enabled only when preset picks already
        // fill every selection.
        onComboSelectionProductSelected();
        selectionsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives this dialog as its listener, which is how each pick reaches
        // onComboSelectionProductSelected.
        selectionsView.setAdapter(new PortraitComboSelectionsAdapter(getActivity(), combo.getProduct().getSelections(), this));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(combo.getProduct().getDisplayName())
                .setView(view);
        return builder.create();
    }

    @Override
    public void onComboSelectionProductSelected() {
        // A combo with no selections counts as complete, so OK is enabled at once.
        boolean complete = true;
        for (ComboSelection selection : combo.getProduct().getSelections()) {
            if (selection.getSelectedProduct() == null) {
                complete = false;
                break;
            }
        }
        okButton.setEnabled(complete);
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // The picks are not copied; the listener reads them from the same combo object.
        mListener.onComboSelected(combo);
        dismiss();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        for (ComboSelection selection : combo.getProduct().getSelections()) {
            // Modifiers are cleared on the picked product before it is unset, since afterwards
            // nothing here refers to it; a pick without modifiers still has its modifiers set to
            // null.
            if (selection.getSelectedProduct() != null) {
                selection.getSelectedProduct().setSelectedModifiers(null);
                selection.setSelectedProduct(null);
            }
        }
        mListener.onComboCancelled();
        dismiss();
    }

    public interface ComboDialogListener {
        /**
         * @param combo the combo whose selections now hold the picked products and modifiers
         */
        void onComboSelected(DisplayProduct combo);

        void onComboCancelled();
    }
}
