/*
 * The expected PIN and the three amounts go into the fragment arguments in newInstance.
 * onCreateDialog reads the amounts back to fill its rows, and onOKClick reads the PIN again on
 * each press to compare it with the input. The dialog never dismisses itself. On either outcome it
 * hides the keyboard and leaves closing to the host captured in onAttach.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.math.BigDecimal;

/**
 * Shows the amount a cashless payment will take (with its tip and service fee when there are any)
 * and asks the customer for the PIN of the tag. Only the PIN the caller passed verifies the
 * payment; a wrong one is refused and may be typed again, and a tag without a PIN never verifies.
 */
public class PinVerificationDialog extends DialogFragment {

    /**
     * The expected PIN is kept in the arguments beside the amounts, so it is at hand on every OK
     * press.
     */
    private static final String ARG_PIN = "pin";
    private static final String ARG_AMOUNT = "amount";
    private static final String ARG_TIP = "tip";
    private static final String ARG_SERVICE_FEE = "service_fee";

    @BindView(R.id.pin_amount)
    TextView amountView;
    @BindView(R.id.pin_tip_row)
    View tipRow;
    @BindView(R.id.pin_tip)
    TextView tipView;
    @BindView(R.id.pin_service_fee_row)
    View serviceFeeRow;
    @BindView(R.id.pin_service_fee)
    TextView serviceFeeView;
    @BindView(R.id.pin_input)
    EditText pinInput;
    @BindView(R.id.pin_error)
    TextView pinErrorView;

    private PinVerificationDialogListener mListener;

    /**
     * Amounts go in as Serializable BigDecimals; any of them may be null, which onCreateDialog
     * allows for.
     */
    public static PinVerificationDialog newInstance(String pin, BigDecimal amount, BigDecimal tip, BigDecimal serviceFee) {
        PinVerificationDialog dialog = new PinVerificationDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PIN, pin);
        args.putSerializable(ARG_AMOUNT, amount);
        args.putSerializable(ARG_TIP, tip);
        args.putSerializable(ARG_SERVICE_FEE, serviceFee);
        dialog.setArguments(args);
        // Only the right PIN or Cancel close it, so the host always hears how it ended.
        dialog.setCancelable(false);
        return dialog;
    }

    public PinVerificationDialog() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement PinVerificationDialogListener, otherwise this cast throws.
        mListener = (PinVerificationDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_pin_verification, null);
        ButterKnife.bind(this, view);

        MenuCurrency currency = ShoppingCart.getInstance().getShoppingCartCurrency();
        // Read back with a cast; a null amount is shown as zero below.
        BigDecimal amount = (BigDecimal) getArguments().getSerializable(ARG_AMOUNT);
        BigDecimal tip = (BigDecimal) getArguments().getSerializable(ARG_TIP);
        BigDecimal serviceFee = (BigDecimal) getArguments().getSerializable(ARG_SERVICE_FEE);

        amountView.setText(DisplayPriceFormatter.format(amount != null ? amount : BigDecimal.ZERO, currency));
        // Tip and fee rows appear only for a value above zero; null, zero or negative hides the
        // whole row. Example: a tip of 0.00 hides the tip row, while a fee of 1.50 shows its row.
        if (tip != null && tip.compareTo(BigDecimal.ZERO) > 0) {
            tipView.setText(DisplayPriceFormatter.format(tip, currency));
        } else {
            tipRow.setVisibility(View.GONE);
        }
        if (serviceFee != null && serviceFee.compareTo(BigDecimal.ZERO) > 0) {
            serviceFeeView.setText(DisplayPriceFormatter.format(serviceFee, currency));
        } else {
            serviceFeeRow.setVisibility(View.GONE);
        }
        // Focus goes to the PIN input so it can be typed at once.
        pinInput.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pin_title)
                .setView(view);
        return builder.create();
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        String pin = getArguments().getString(ARG_PIN);
        // The entry is trimmed, so spaces around the digits do not fail a right PIN; the expected
        // PIN is compared as stored, untrimmed.
        String enteredPin = pinInput.getText().toString().trim();
        // Exact string match; because the expected PIN must be non-empty, an empty entry fails
        // even when the expected PIN is empty too.
        if (pin != null && !pin.isEmpty() && pin.equals(enteredPin)) {
            hideSoftKeyboard();
            // The host dismisses the dialog once it has taken the payment further.
            mListener.onPinVerified(this);
        } else {
            // Wrong PIN: the error line is shown and the input is emptied for another try, while
            // the keyboard stays up and the host is not told.
            pinErrorView.setVisibility(View.VISIBLE);
            pinInput.setText("");
        }
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        hideSoftKeyboard();
        // Unlike a wrong PIN, Cancel always reaches the host, which then closes the dialog.
        mListener.onPinVerificationCancelled(this);
    }

    private void hideSoftKeyboard() {
        // The keyboard is hidden through the input's window token; if no input method service is
        // returned, this step is skipped.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
        }
    }

    public interface PinVerificationDialogListener {
        /**
         * The right PIN was typed; the host dismisses the dialog.
         */
        void onPinVerified(DialogFragment dialog);

        /**
         * The customer gave up; the host dismisses the dialog.
         */
        void onPinVerificationCancelled(DialogFragment dialog);
    }
}
