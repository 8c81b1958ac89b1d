/*
 * Collects a name for a new tab and checks it against the names passed in before handing it to the
 * host activity. Names are trimmed and upper-cased, must not be empty, and must not equal an
 * existing name ignoring case. Errors are shown on the input and the dialog stays open. OK,
 * pressed as a button or through the keyboard's Done action, and Cancel both hide the keyboard and
 * dismiss before calling CreateTabDialogListener with the dialog's tag.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

import java.util.ArrayList;

/**
 * Asks for the name of a new tab. The name is kept in capitals, as the names of tabs opened from a
 * card are, and it must differ, ignoring case, from the names of the tabs already open. The host
 * activity gets the name together with this dialog's tag, which tells it why the tab is created.
 */
public class CreateTabDialog extends DialogFragment {

    /**
     * Bundle key for the names of the tabs already open.
     */
    private static final String ARG_TAB_NAMES = "tab_names";

    @BindView(R.id.tab_name_input)
    EditText tabNameInput;

    /**
     * Names to reject; never null after onCreate, because a missing list is replaced by an empty
     * one.
     */
    private ArrayList<String> tabNames;

    private CreateTabDialogListener mListener;

    public static CreateTabDialog newInstance(ArrayList<String> tabNames) {
        CreateTabDialog dialog = new CreateTabDialog();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_TAB_NAMES, tabNames);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments on each creation, so it holds the list given to newInstance.
        tabNames = getArguments().getStringArrayList(ARG_TAB_NAMES);
        if (tabNames == null) {
            tabNames = new ArrayList<>();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_tab_name, null);
        ButterKnife.bind(this, view);

        // Done on the keyboard runs the same checks as OK; returning true consumes the action,
        // while other actions return false and are left to the input.
        tabNameInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onOKClick();
                return true;
            }
            return false;
        });
        tabNameInput.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_create_tab)
                .setView(view);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CreateTabDialogListener, otherwise this cast throws.
        mListener = (CreateTabDialogListener) activity;
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // Trimmed, then upper-cased with the device's default locale: "  bar 2 " becomes "BAR 2".
        String tabName = tabNameInput.getText().toString().trim().toUpperCase();
        if (tabName.isEmpty()) {
            tabNameInput.setError(getString(R.string.error_tab_name_empty));
            return;
        }
        for (String name : tabNames) {
            // equalsIgnoreCase also catches existing names kept in lower or mixed case, so "Bar 2"
            // blocks "BAR 2".
            if (tabName.equalsIgnoreCase(name)) {
                tabNameInput.setError(getString(R.string.error_tab_name_exists));
                return;
            }
        }
        // The keyboard is hidden and the dialog dismissed before the host is told, so the host's
        // reaction runs with this dialog already closing.
        hideSoftKeyboard();
        dismiss();
        // getTag() is the tag passed to show(), or null if the dialog was shown without one.
        mListener.onCreateTabPositiveClick(getTag(), tabName);
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        hideSoftKeyboard();
        dismiss();
        // Cancel also reports, so the host always learns the outcome of a dialog that cannot be
        // cancelled any other way.
        mListener.onCreateTabCancelled(getTag());
    }

    /**
     * Does nothing when the input method service is unavailable.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(tabNameInput.getWindowToken(), 0);
        }
    }

    /**
     * Must be implemented by the host activity; onAttach casts to it.
     */
    public interface CreateTabDialogListener {
        /**
         * @param dialogTag the tag this dialog was shown with
         * @param tabName   the new tab's name, in capitals
         */
        void onCreateTabPositiveClick(String dialogTag, String tabName);

        /**
         * @param dialogTag the tag this dialog was shown with
         */
        void onCreateTabCancelled(String dialogTag);
    }
}
