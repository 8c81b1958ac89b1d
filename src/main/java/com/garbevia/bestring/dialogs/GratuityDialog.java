/*
 * Builds a gratuity picker from the menu's tip settings and the cart's pre-tip total, then reports
 * the chosen amount to the host activity. newInstance stores the settings in the arguments.
 * onAttach takes the listener, onCreate reads the settings back, and onCreateDialog builds preset
 * buttons that only write into the text field. That field is the one place the amount lives: a
 * text watcher parses it on every change to enable OK, and onOKClick parses it again before
 * calling onGratuityEntered. Both OK and Cancel hide the keyboard, call the listener and dismiss.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.TipSettings;
import com.garbevia.bestring.utils.Constants;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Adds a gratuity to the tab in the cart. The menu's tip settings give three percentage buttons
 * (a share of the tab total before any tip), three amount buttons and manual entry; the same
 * defaults as the tip screen apply unless exactly three values are set. A button fills the amount,
 * which manual entry can then change. OK hands the amount (above zero) to the host, which adds it
 * to the gratuity already on the tab.
 */
public class GratuityDialog extends DialogFragment {

    /**
     * Argument key for the parcelled TipSettings that onCreate reads back.
     */
    private static final String ARG_TIP_SETTINGS = "tip_settings";

    /**
     * Fallback amounts in whole currency units, used when the settings give null or not exactly
     * three values; 5 is shown and filled in as 5.00.
     */
    private static final int[] DEFAULT_AMOUNTS = new int[]{1, 5, 10};
    private static final int[] DEFAULT_PERCENTAGES = new int[]{15, 20, 25};

    /**
     * Row that receives the percentage buttons; it is hidden when the settings turn them off or
     * the base is not above zero.
     */
    @BindView(R.id.percentage_buttons)
    LinearLayout percentageButtonsView;
    @BindView(R.id.amount_buttons)
    LinearLayout amountButtonsView;
    /**
     * Both typing and the preset buttons write here, and getGratuity reads the amount back from
     * this text.
     */
    @BindView(R.id.gratuity_input)
    EditText gratuityInput;
    /**
     * OK starts disabled and is enabled only by the text watcher while the field parses to more
     * than zero.
     */
    @BindView(R.id.btn_ok)
    Button okButton;

    private GratuityDialogListener mListener;
    private TipSettings tipSettings;
    /**
     * Currency for the button labels, read from the cart when the dialog is built.
     */
    private MenuCurrency mCurrency;

    public static GratuityDialog newInstance(TipSettings tipSettings) {
        GratuityDialog dialog = new GratuityDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_TIP_SETTINGS, tipSettings);
        dialog.setArguments(args);
        // The host keeps its button disabled until it hears OK or Cancel.
        dialog.setCancelable(false);
        return dialog;
    }

    public GratuityDialog() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement GratuityDialogListener, otherwise this cast throws.
        mListener = (GratuityDialogListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If newInstance was given null settings, a fresh TipSettings is used, so the flag checks
        // in onCreateDialog never meet null.
        tipSettings = getArguments().getParcelable(ARG_TIP_SETTINGS);
        if (tipSettings == null) {
            tipSettings = new TipSettings();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_gratuity, null);
        ButterKnife.bind(this, view);

        // The currency and the base are read once, so the buttons keep the values of the moment
        // the dialog was built.
        mCurrency = ShoppingCart.getInstance().getShoppingCartCurrency();
        BigDecimal base = ShoppingCart.getInstance().getTotalWithoutTip();

        // A positive base is required because a share of zero would give 0.00 buttons that OK
        // would then refuse.
        boolean percentagesShown = tipSettings.isPercentageButtonsEnabled() && base.compareTo(BigDecimal.ZERO) > 0;
        if (percentagesShown) {
            int[] percentages = tipSettings.getPercentageValues();
            if (percentages == null || percentages.length != 3) {
                percentages = DEFAULT_PERCENTAGES;
            }
            for (int percentage : percentages) {
                // 18% of 42.50 is 7.65.
                BigDecimal amount = base.multiply(new BigDecimal(percentage)).divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
                // The label passes the percentage and the formatted amount to the string resource;
                // the button fills in the unformatted amount.
                addButton(percentageButtonsView, getString(R.string.gratuity_percentage_button, percentage, DisplayPriceFormatter.format(amount, mCurrency)), amount);
            }
        } else {
            percentageButtonsView.setVisibility(View.GONE);
        }

        if (tipSettings.isAmountButtonsEnabled()) {
            int[] amounts = tipSettings.getAmountValues();
            if (amounts == null || amounts.length != 3) {
                amounts = DEFAULT_AMOUNTS;
            }
            for (int amount : amounts) {
                // Scaling a whole number to two places is exact, so HALF_UP never rounds here; 10
                // becomes 10.00.
                BigDecimal value = new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP);
                addButton(amountButtonsView, DisplayPriceFormatter.format(value, mCurrency), value);
            }
        } else {
            amountButtonsView.setVisibility(View.GONE);
        }

        // Manual entry is also offered when no buttons are shown, so a gratuity can always be given.
        boolean manualEntry = tipSettings.isManualEntryButtonsEnabled() || (!percentagesShown && !tipSettings.isAmountButtonsEnabled());
        // With manual entry off, the field cannot take focus or show a cursor, so only the buttons
        // change it; their setText still fires the watcher below.
        gratuityInput.setFocusable(manualEntry);
        gratuityInput.setFocusableInTouchMode(manualEntry);
        gratuityInput.setCursorVisible(manualEntry);
        gratuityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This runs on every edit: "0", "-2" or "abc" disable OK, and "2.5" enables it.
                okButton.setEnabled(getGratuity().compareTo(BigDecimal.ZERO) > 0);
            }
        });
        // OK stays off until the first text change, whether typed or set by a button, turns it on.
        okButton.setEnabled(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.gratuity_title)
                .setView(view);
        // The AlertDialog gets no buttons of its own; OK and Cancel are buttons in the layout
        // bound by ButterKnife, so closing happens only in their handlers.
        return builder.create();
    }

    /**
     * Each button has width 0 and weight 1, so the buttons share the row equally. A click writes
     * the amount as a plain string such as 7.65, never in exponent form, which getGratuity parses
     * back unchanged.
     */
    private void addButton(LinearLayout container, String text, final BigDecimal amount) {
        Button button = new Button(getActivity());
        button.setText(text);
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        button.setOnClickListener(v -> gratuityInput.setText(amount.toPlainString()));
        container.addView(button);
    }

    /**
     * The amount in the field, to the cent, or zero while it is empty or not a number.
     */
    private BigDecimal getGratuity() {
        try {
            // Surrounding spaces are trimmed and "7.655" rounds to 7.66. Empty or non-numeric text
            // throws NumberFormatException, which gives zero. A negative entry parses to a
            // negative amount, which callers treat as not above zero.
            return new BigDecimal(gratuityInput.getText().toString().trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        BigDecimal gratuity = getGratuity();
        // OK is enabled only for positive amounts, but the field is parsed again here so the
        // listener never receives zero or less.
        if (gratuity.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        // The keyboard is hidden while the field is still attached, before the listener call and
        // dismiss.
        hideSoftKeyboard();
        mListener.onGratuityEntered(gratuity);
        dismiss();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        hideSoftKeyboard();
        mListener.onGratuityCancelled();
        dismiss();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(gratuityInput.getWindowToken(), 0);
        }
    }

    /**
     * Implemented by the host activity; exactly one of the two methods is called for each closing.
     */
    public interface GratuityDialogListener {
        /**
         * @param gratuity the gratuity to add, above zero
         */
        void onGratuityEntered(BigDecimal gratuity);

        /**
         * Called when Cancel is pressed; no amount is passed.
         */
        void onGratuityCancelled();
    }
}
