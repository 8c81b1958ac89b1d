/*
 * newInstance stores the payment. onAttach takes the host activity as the listener, and onCreate
 * reads the payment back. onCreateDialog shows the amount, hides Print when isPrintingAllowed
 * fails, fills in the payment's email and checks the default choice. OK is enabled only while the
 * choice is usable: any choice but Email, or Email with a valid address. onOKClick passes exactly
 * one choice to the listener, and Cancel calls onReceiptCancelled. The two static helpers read the
 * shopping cart's current menu, so they reflect whatever menu is loaded when the dialog is built.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.ReceiptType;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.ReceiptOptions;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

/**
 * Asks how the customer wants the receipt of a payment: printed (only when a printer is set up and
 * the menu prints this tender), emailed (to the payment's address or one typed here) or none. The
 * menu's default receipt type is checked at the start. Cancel abandons the payment.
 */
public class ReceiptOptionsDialog extends DialogFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * The payment travels as a Parcelable in the arguments, so it survives the fragment being
     * recreated.
     */
    private static final String ARG_PAYMENT = "payment";

    @BindView(R.id.payment_amount)
    TextView paymentAmountView;
    @BindView(R.id.print_options)
    RadioGroup printOptionsGroup;
    @BindView(R.id.option_print)
    RadioButton optionPrint;
    @BindView(R.id.option_email)
    RadioButton optionEmail;
    @BindView(R.id.option_no_receipt)
    RadioButton optionNoReceipt;
    @BindView(R.id.email_address_input)
    EditText emailInput;
    @BindView(R.id.btn_ok)
    Button okButton;

    /**
     * Set in onAttach. All four outcomes go through it, so it must be in place before any button
     * click.
     */
    private ReceiptOptionsDialogListener mListener;
    /**
     * Read from the arguments in onCreate, which runs before onCreateDialog uses it.
     */
    private OrderPayment mPayment;

    public static ReceiptOptionsDialog newInstance(OrderPayment payment) {
        ReceiptOptionsDialog dialog = new ReceiptOptionsDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PAYMENT, payment);
        dialog.setArguments(args);
        // The host waits for a choice or the cancel, so back and outside taps do not close it.
        dialog.setCancelable(false);
        return dialog;
    }

    public ReceiptOptionsDialog() {

    }

    /**
     * Whether a receipt of this payment can be printed: a printer is configured, the menu's
     * receipts are enabled and the tender is printable. A chip payment also counts as printable
     * when swipe is enabled and swiped cards are printable.
     */
    static boolean isPrintingAllowed(Context context, OrderPayment payment) {
        Menu menu = ShoppingCart.getInstance().getMenu();
        // Any missing piece returns false: no menu, no receipt options, or no printer configured
        // for this context.
        if (menu == null || menu.getReceiptOptions() == null || !ReceiptPrinterManager.isPrinterConfigured(context)) {
            return false;
        }
        ReceiptOptions receiptOptions = menu.getReceiptOptions();
        if (!receiptOptions.isEnabled() || receiptOptions.getPrintableTenders() == null) {
            return false;
        }
        // Example: printable tenders holds only CREDIT_SWIPE and the payment is CREDIT_DIP. The
        // direct contains check fails, but the dip is still printable when the menu's credit swipe
        // is enabled. A CREDIT_DIP with swipe disabled returns false.
        TenderType type = payment.getType();
        return receiptOptions.getPrintableTenders().contains(type)
                || (type == TenderType.CREDIT_DIP
                && menu.getTenderTypes().getCredit().getSwipe().isEnabled()
                && receiptOptions.getPrintableTenders().contains(TenderType.CREDIT_SWIPE));
    }

    /**
     * The menu's default receipt type; PRINT falls back to NO_RECEIPT when printing is not allowed.
     */
    static ReceiptType getDefaultReceiptType(boolean printingAllowed) {
        Menu menu = ShoppingCart.getInstance().getMenu();
        ReceiptType type = menu != null && menu.getReceiptOptions() != null ? menu.getReceiptOptions().getDefaultReceiptType() : null;
        // Example: a default of PRINT with printingAllowed false returns NO_RECEIPT, so the dialog
        // never starts on the hidden Print option. A null default also gives NO_RECEIPT. EMAIL is
        // returned unchanged.
        if (type == null || (type == ReceiptType.PRINT && !printingAllowed)) {
            return ReceiptType.NO_RECEIPT;
        }
        return type;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ReceiptOptionsDialogListener, otherwise this cast throws.
        mListener = (ReceiptOptionsDialogListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPayment = getArguments().getParcelable(ARG_PAYMENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_receipt_options, null);
        ButterKnife.bind(this, view);

        // The amount is formatted in the cart's currency, not a currency stored on the payment.
        paymentAmountView.setText(getString(R.string.receipt_options_amount,
                DisplayPriceFormatter.format(mPayment.getAmount(), ShoppingCart.getInstance().getShoppingCartCurrency())));

        boolean printingAllowed = isPrintingAllowed(getActivity(), mPayment);
        // GONE removes Print from the group, so the user cannot pick a receipt that cannot be
        // printed.
        optionPrint.setVisibility(printingAllowed ? View.VISIBLE : View.GONE);

        // A payment with an email starts with it filled in. Without one the field stays empty, and
        // OK stays disabled once Email is chosen.
        if (mPayment.getEmail() != null) {
            emailInput.setText(mPayment.getEmail());
        }
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-checks the address on every edit, so OK follows the typed text.
                updateOkButton();
            }
        });

        // Must be set before the default is checked below. setChecked then fires onCheckedChanged,
        // which shows or hides the email field for the starting choice.
        printOptionsGroup.setOnCheckedChangeListener(this);
        switch (getDefaultReceiptType(printingAllowed)) {
            case PRINT:
                optionPrint.setChecked(true);
                break;
            case EMAIL:
                optionEmail.setChecked(true);
                break;
            default:
                optionNoReceipt.setChecked(true);
                break;
        }
        // Sets the starting OK state even when setChecked changes nothing and so fires no
        // callback, as when the layout already checks that button.
        updateOkButton();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.receipt_options_title)
                .setView(view);
        return builder.create();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The email field shows only while Email is checked. Switching to another choice hides it
        // but keeps its text.
        emailInput.setVisibility(checkedId == R.id.option_email ? View.VISIBLE : View.GONE);
        updateOkButton();
    }

    private void updateOkButton() {
        // Example: Email is checked and the text is empty, which is not a valid address, so OK is
        // disabled. For Print or No receipt, OK is always enabled.
        okButton.setEnabled(!optionEmail.isChecked() || EmailDialog.isValidEmail(emailInput.getText().toString()));
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        if (optionPrint.isChecked()) {
            mListener.onPrintedReceiptChosen();
        } else if (optionEmail.isChecked()) {
            // The address is trimmed before it is checked again and passed on, so the listener
            // receives it without surrounding spaces.
            String email = emailInput.getText().toString().trim();
            // A second check here, because onOKClick checks the trimmed text, not the text
            // updateOkButton looked at. On failure the dialog stays open and nothing is reported.
            if (!EmailDialog.isValidEmail(email)) {
                return;
            }
            mListener.onEmailReceiptChosen(email);
        } else {
            mListener.onNoReceiptChosen();
        }
        // Reached only after exactly one listener call. The invalid-email path returned before
        // this point.
        dismiss();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        // Cancel is reported to the listener before the dialog closes.
        mListener.onReceiptCancelled();
        dismiss();
    }

    public interface ReceiptOptionsDialogListener {
        void onPrintedReceiptChosen();

        /**
         * @param email a well-formed address, trimmed
         */
        void onEmailReceiptChosen(String email);

        void onNoReceiptChosen();

        void onReceiptCancelled();
    }
}
