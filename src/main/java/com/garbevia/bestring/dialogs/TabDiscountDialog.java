/*
 * Collects an admin code and a discount percentage for one tab, and hands the percentage to the
 * host activity only when the code matches the menu's admin code. newInstance stores the tab in
 * the arguments and onCreate reads it back. onCreateDialog inflates the layout, binds the views
 * and attaches one shared text watcher to both inputs; the watcher enables the OK button and
 * colors it green or red. onAttach casts the host to TabDiscountDialogListener, so the host must
 * implement it before an OK click can deliver a result.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.DisplayTab;
import com.garbevia.bestring.models.ShoppingCart;

import java.math.BigDecimal;

public class TabDiscountDialog extends DialogFragment {

    /**
     * Bundle key under which newInstance stores the tab and onCreate reads it back.
     */
    private static final String ARG_DISPLAY_TAB = "display_tab";
    @BindView(R.id.admin_code_entry)
    EditText adminCodeInput;
    @BindView(R.id.btn_ok)
    Button positiveButton;
    @BindView(R.id.discount_percentage)
    EditText discountPercentage;

    /**
     * Read from the arguments in onCreate and passed back unchanged to the listener on a valid OK
     * click.
     */
    private DisplayTab displayTab;

    // Use this instance of the interface to deliver action events
    private TabDiscountDialogListener mListener;

    public static TabDiscountDialog newInstance(DisplayTab displayTab) {

        Bundle args = new Bundle();

        TabDiscountDialog fragment = new TabDiscountDialog();
        // Back presses and outside touches do not close the dialog, so closing goes through the OK
        // or Cancel handlers below.
        fragment.setCancelable(false);
        args.putParcelable(ARG_DISPLAY_TAB, displayTab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments set by newInstance; a fragment built without them has no bundle to
        // read here.
        displayTab = getArguments().getParcelable(ARG_DISPLAY_TAB);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_tab_discount, null);

        // Binding must come before the watcher is built, because the watcher reads adminCodeInput,
        // discountPercentage and positiveButton.
        ButterKnife.bind(this, view);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after an edit to either field and first clears any invalid-password error
                // left by onOKClick.
                adminCodeInput.setError(null); // Clear any previous errors

                // The button is enabled only for a code of exactly five characters and a nonempty
                // percentage that parses below 101. For example, code 12345 with 25 enables it,
                // while code 1234, percentage 150 or percentage "abc" disables it.
                if (adminCodeInput.getText().length() == 5 &&
                        discountPercentage.getText().length() > 0 &&
                        isBelow101(discountPercentage.getText().toString())) {

                    positiveButton.setEnabled(true);

                    // The color only hints whether the typed code matches; a red button is still
                    // enabled, and onOKClick rejects the mismatch itself.
                    if (adminCodeInput.getText().toString().equals(ShoppingCart.getInstance().getMenu().getAdminCode())) {
                        //noinspection deprecation
                        positiveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green));
                    } else {
                        //noinspection deprecation
                        positiveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_red));
                    }
                } else {
                    positiveButton.setEnabled(false);
                }
            }
        };
        // The same watcher is on both fields, so an edit to either one re-checks both.
        adminCodeInput.addTextChangedListener(textWatcher);
        adminCodeInput.requestFocus();
        discountPercentage.addTextChangedListener(textWatcher);

        // No positive or negative buttons are added to the builder; OK and Cancel are layout
        // buttons handled by the OnClick methods.
        builder.setView(view)
                .setTitle(R.string.dialog_tab_discount_title)
        ;
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        // A host activity that does not implement TabDiscountDialogListener fails at this cast
        // with a ClassCastException.
        super.onAttach(activity);
        // Instantiate the TabDiscountDialogListener so we can send events to the host
        mListener = (TabDiscountDialogListener) activity;
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // The code is checked again here because the watcher only colors the button. On a match
        // the keyboard is hidden and the dialog is dismissed before the listener receives the tab
        // and the percentage.
        if (adminCodeInput.getText().toString().equals(ShoppingCart.getInstance().getMenu().getAdminCode())) {
            hideSoftKeyboard();
            dismiss();
            // The percentage text becomes a BigDecimal, so "12.5" is passed as 12.5.
            mListener.onTabDiscountPositiveClick(displayTab, new BigDecimal(discountPercentage.getText().toString()));
        } else {
            // On a mismatch the dialog stays open with an error on the code field, and the next
            // edit clears it.
            adminCodeInput.setError(getString(R.string.dialog_admin_code_invalid_password));
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        hideSoftKeyboard();
        dismiss();
    }

    /**
     * Parses with Double, so "100.9" passes and "101" does not; text that does not parse returns
     * false instead of throwing.
     */
    private static boolean isBelow101(String text) {
        try {
            return Double.valueOf(text) < 101;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // When the input method service is unavailable, the keyboard is left as it is.
        if (imm != null) {
            imm.hideSoftInputFromWindow(adminCodeInput.getWindowToken(), 0);
        }
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface TabDiscountDialogListener {
        /**
         * Called after the dialog is dismissed, with the tab given to newInstance and the
         * percentage that was typed.
         */
        void onTabDiscountPositiveClick(DisplayTab displayTab, BigDecimal discountPercentage);
    }
}
