/*
 * The current note travels in the fragment arguments from newInstance to onCreateDialog, where it
 * fills the input. OK passes the input's text to the host captured in onAttach and then closes the
 * dialog; Cancel only closes it. Both buttons hide the soft keyboard before the dialog goes.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

/**
 * Edits the note of the order in the cart, starting from the current note. OK hands the trimmed
 * text to the host, an empty text meaning the note is removed; Cancel keeps the note as it was.
 */
public class OrderNoteDialog extends DialogFragment {

    /**
     * Bundle key for the starting note; arguments survive recreation, so a rebuilt dialog starts
     * from the same text.
     */
    private static final String ARG_NOTE = "note";

    @BindView(R.id.order_note_input)
    EditText noteInput;

    private OrderNoteDialogListener mListener;

    public static OrderNoteDialog newInstance(String note) {
        OrderNoteDialog dialog = new OrderNoteDialog();
        Bundle args = new Bundle();
        args.putString(ARG_NOTE, note);
        dialog.setArguments(args);
        return dialog;
    }

    public OrderNoteDialog() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OrderNoteDialogListener, otherwise this cast throws.
        mListener = (OrderNoteDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_order_note, null);
        ButterKnife.bind(this, view);

        String note = getArguments().getString(ARG_NOTE);
        // A null note leaves the input empty.
        if (note != null) {
            noteInput.setText(note);
            // Puts the cursor at the end of the note, so typing adds to it.
            noteInput.setSelection(note.length());
        }
        // Focus goes to the input so the note can be typed at once.
        noteInput.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_order_note)
                .setView(view);
        return builder.create();
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        hideSoftKeyboard();
        // Input made only of spaces arrives as an empty note. The host is told before the dialog
        // dismisses itself.
        mListener.onOrderNoteEntered(noteInput.getText().toString().trim());
        dismiss();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        hideSoftKeyboard();
        dismiss();
    }

    private void hideSoftKeyboard() {
        // The keyboard is hidden through the input's window token; if no input method service is
        // returned, this step is skipped.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(noteInput.getWindowToken(), 0);
        }
    }

    public interface OrderNoteDialogListener {
        /**
         * @param note the note typed, trimmed; empty when the user cleared it
         */
        void onOrderNoteEntered(String note);
    }
}
