/*
 * The listener is passed to newInstance and kept only in a field, so onCreate checks that it is
 * set before anything is shown. onCreateDialog binds the views and ties OK's state to isValidEmail
 * on every edit. onOKClick checks the address again, reports it and then closes the dialog itself.
 * Back and outside taps cannot close it.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

/**
 * Asks for the address a receipt is emailed to. OK is enabled only for a well-formed address and
 * hands it, trimmed, to the listener; Cancel closes the dialog and leaves the caller where it was.
 */
public class EmailDialog extends DialogFragment {

    @BindView(R.id.email_input)
    EditText emailInput;

    @BindView(R.id.btn_ok)
    Button okButton;

    private EmailDialogListener mListener;

    public static EmailDialog newInstance(EmailDialogListener listener) {
        EmailDialog dialog = new EmailDialog();
        dialog.mListener = listener;
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * An empty public constructor lets the framework recreate the fragment.
     */
    public EmailDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener lives only in this instance; a dialog recreated by the system has no one to
        // report to, so it goes away without showing.
        if (mListener == null) {
            // setShowsDialog(false) keeps the dialog from being shown, and
            // dismissAllowingStateLoss removes the fragment even if the activity has already saved
            // its state.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_email, null);
        ButterKnife.bind(this, view);

        okButton.setEnabled(false);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The whole text is checked on every change; surrounding spaces do not disable OK
                // because isValidEmail trims them.
                okButton.setEnabled(isValidEmail(editable.toString()));
            }
        });
        emailInput.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.email_dialog_title)
                .setView(view);
        return builder.create();
    }

    static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // Trimmed here as well, so the listener never receives surrounding spaces.
        String email = emailInput.getText().toString().trim();
        if (!isValidEmail(email)) {
            return;
        }
        hideSoftKeyboard();
        // The listener runs before dismiss, so it is called while this dialog is still attached.
        mListener.onEmailEntered(email);
        dismiss();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        hideSoftKeyboard();
        dismiss();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
        }
    }

    public interface EmailDialogListener {
        /**
         * @param email a well-formed address, trimmed
         */
        void onEmailEntered(String email);
    }
}
