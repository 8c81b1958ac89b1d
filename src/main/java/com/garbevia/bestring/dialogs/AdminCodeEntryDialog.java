/*
 * Shows a non-cancelable code prompt: an AlertDialog wrapped around a custom layout. The expected
 * code, title and message travel in the fragment arguments and so survive recreation, while the
 * listeners are plain fields that do not. OK compares the typed text with the code, runs the
 * listener and then dismisses; Cancel runs the optional cancel listener and dismisses. The
 * keyboard's Done action acts as OK.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

/**
 * Asks for a code (the menu's admin, manager or cashless code) before a protected action. The
 * listener runs only when the typed code equals the expected one; a null expected code accepts
 * nothing. The tag the dialog is shown with tells a shared listener which action to run.
 */
public class AdminCodeEntryDialog extends DialogFragment {

    /**
     * Bundle keys: newInstance fills them, and onCreateDialog and onOKClick read them back.
     */
    private static final String ARG_CODE = "code";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    @BindView(R.id.admin_code_entry)
    EditText adminCodeInput;

    @BindView(R.id.message)
    TextView message;

    @BindView(R.id.btn_ok)
    Button okButton;

    /**
     * Set by newInstance or taken from the host in onAttach. Because it is not kept in the
     * arguments, it is gone after the system recreates the fragment.
     */
    private AdminCodeEntryDialogListener mListener;
    /**
     * Also lost on recreation, with nothing to replace it, so Cancel then only dismisses.
     */
    private AdminCodeEntryCancelListener cancelListener;

    /**
     * @param code       the code that must be typed
     * @param titleResId title of the dialog, e.g. R.string.dlg_title_manager_code
     * @param message    text shown above the input
     * @param listener   runs once the right code was typed
     */
    public static AdminCodeEntryDialog newInstance(String code, int titleResId, String message, AdminCodeEntryDialogListener listener) {
        AdminCodeEntryDialog dialog = new AdminCodeEntryDialog();
        Bundle args = new Bundle();
        args.putString(ARG_CODE, code);
        args.putInt(ARG_TITLE, titleResId);
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        dialog.mListener = listener;
        // Only OK with the right code or Cancel closes it, so a cancel listener always hears of
        // a dismissal without the code.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; build new
     * dialogs through newInstance.
     */
    public AdminCodeEntryDialog() {

    }

    /**
     * Runs when the user gives up with Cancel.
     */
    public void setCancelListener(AdminCodeEntryCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A listener handed to newInstance is lost when the fragment is recreated; a host that
        // implements the interface itself takes its place.
        if (mListener == null && activity instanceof AdminCodeEntryDialogListener) {
            mListener = (AdminCodeEntryDialogListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated without anyone to tell of the right code: it goes away without showing.
        if (mListener == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_admin_code_entry, null);
        // Binds the @BindView fields and the @OnClick handlers to this inflated view; the fields
        // below are null until this runs.
        ButterKnife.bind(this, view);

        message.setText(getArguments().getString(ARG_MESSAGE));
        // Only the Done action is handled. Returning false for any other action leaves it to the
        // default handling.
        adminCodeInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onOKClick();
                return true;
            }
            return false;
        });
        adminCodeInput.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getInt(ARG_TITLE))
                .setView(view);
        return builder.create();
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        String code = getArguments().getString(ARG_CODE);
        // The comparison is exact and case-sensitive with no trimming, so "1234 " fails against
        // "1234".
        if (code != null && code.equals(adminCodeInput.getText().toString())) {
            hideSoftKeyboard();
            // The listener runs before dismissing, while getTag() still names this dialog.
            mListener.onAdminCodeEntered(this);
            safeDismiss();
        } else {
            // Wrong code: the dialog stays open for another try.
            adminCodeInput.setText("");
            adminCodeInput.setError(getString(R.string.admin_code_entry_wrong_code));
        }
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        hideSoftKeyboard();
        if (cancelListener != null) {
            // Runs before the dismissal, as the success listener does in onOKClick.
            cancelListener.onAdminCodeEntryCancelled();
        }
        safeDismiss();
    }

    /**
     * The listener may already have started another activity, so the state can be saved by now.
     */
    private void safeDismiss() {
        try {
            FragmentManager fm = getFragmentManager();
            // With no manager, or when detached, a plain dismiss could throw, so the state-loss
            // form is used.
            if (fm == null || !isAdded()) {
                dismissAllowingStateLoss();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && fm.isStateSaved()) {
                dismissAllowingStateLoss();
            } else {
                dismiss();
            }
        } catch (IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Does nothing when the service or the bound field is missing.
        if (imm != null && adminCodeInput != null) {
            imm.hideSoftInputFromWindow(adminCodeInput.getWindowToken(), 0);
        }
    }

    public interface AdminCodeEntryDialogListener {
        /**
         * Receives the dialog itself, so one listener shared by several prompts can read getTag()
         * to pick the action.
         */
        void onAdminCodeEntered(DialogFragment dialogFragment);
    }

    public interface AdminCodeEntryCancelListener {
        void onAdminCodeEntryCancelled();
    }
}
