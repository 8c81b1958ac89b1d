/*
 * newInstance puts the tab id, the other tabs' names and the current name into the arguments, and
 * onCreate reads them back. onCreateDialog starts the input with the current name and the cursor
 * at its end. The keyboard's Done action and the OK button both go through onOKClick. onOKClick
 * trims and capitalizes the text, rejects an empty or duplicate name with an error on the field,
 * and otherwise closes the dialog. The listener is called only when the name actually changed.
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
 * Asks for a tab's new name, starting from its current one. The name is kept in capitals and must
 * differ, ignoring case, from the names of the other tabs. Confirming the unchanged name only
 * closes the dialog.
 */
public class RenameTabDialog extends DialogFragment {

    private static final String ARG_TAB_ID = "tab_id";
    private static final String ARG_TAB_NAMES = "tab_names";
    private static final String ARG_CURRENT_NAME = "current_name";

    @BindView(R.id.tab_name_input)
    EditText tabNameInput;

    /**
     * The three values are restored from the arguments in onCreate, so they survive the fragment
     * being recreated.
     */
    private long tabId;
    private ArrayList<String> tabNames;
    private String currentName;

    private RenameTabDialogListener mListener;

    /**
     * @param tabNames names of the other tabs, which the new name must not repeat
     */
    public static RenameTabDialog newInstance(long tabId, ArrayList<String> tabNames, String currentName) {
        RenameTabDialog dialog = new RenameTabDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_TAB_ID, tabId);
        args.putStringArrayList(ARG_TAB_NAMES, tabNames);
        args.putString(ARG_CURRENT_NAME, currentName);
        dialog.setArguments(args);
        // Back and outside taps do not close the dialog. Only OK with a valid name, or Cancel,
        // closes it.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabId = getArguments().getLong(ARG_TAB_ID);
        tabNames = getArguments().getStringArrayList(ARG_TAB_NAMES);
        // A null list becomes an empty one, so the duplicate check in onOKClick never loops over
        // null.
        if (tabNames == null) {
            tabNames = new ArrayList<>();
        }
        // With no current name stored, the input starts empty.
        currentName = getArguments().getString(ARG_CURRENT_NAME, "");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_tab_name, null);
        ButterKnife.bind(this, view);

        tabNameInput.setText(currentName);
        // Puts the cursor after the existing text, so typing appends to the name rather than
        // inserting before it.
        tabNameInput.setSelection(tabNameInput.getText().length());
        // Done runs the same checks as OK. Returning true consumes the action. Any other action
        // returns false, so the keyboard's default handling still applies.
        tabNameInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onOKClick();
                return true;
            }
            return false;
        });
        tabNameInput.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_rename_tab)
                .setView(view);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement RenameTabDialogListener, otherwise this cast throws.
        mListener = (RenameTabDialogListener) activity;
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // Example: "  bar " becomes "BAR". If tabNames holds "Bar", equalsIgnoreCase matches and
        // the exists error is shown.
        String newName = tabNameInput.getText().toString().trim().toUpperCase();
        if (newName.isEmpty()) {
            tabNameInput.setError(getString(R.string.error_tab_name_empty));
            return;
        }
        // Only the names passed in are checked. The current name counts only if the caller
        // included it in tabNames.
        for (String name : tabNames) {
            if (newName.equalsIgnoreCase(name)) {
                tabNameInput.setError(getString(R.string.error_tab_name_exists));
                return;
            }
        }
        // The keyboard is hidden while tabNameInput still belongs to a shown window, before
        // dismiss.
        hideSoftKeyboard();
        dismiss();
        // The comparison is case-sensitive and runs after upper-casing. Example: current "BAR"
        // typed as "bar" closes silently, but a current "Bar" typed as "bar" becomes "BAR" and is
        // reported as a new name.
        if (!newName.equals(currentName)) {
            mListener.onNewTabName(tabId, newName);
        }
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        hideSoftKeyboard();
        dismiss();
    }

    private void hideSoftKeyboard() {
        // A null InputMethodManager skips hiding rather than throwing.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(tabNameInput.getWindowToken(), 0);
        }
    }

    public interface RenameTabDialogListener {
        void onNewTabName(long tabId, String newName);
    }
}
