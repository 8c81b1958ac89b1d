/*
 * Cash tender screen for one OrderPayment where the amount received is typed rather than counted.
 * A TextWatcher calls refreshAmounts on each edit; that method parses the text, recomputes change
 * due and enables OK once the payment is covered. The receipt choice is held in receiptType and
 * set through selectReceiptType by three buttons that act as a single choice. OK, fast cash and
 * Cancel report to the host activity through CashCalculatorDialogListener, and email receipts
 * first collect an address from EmailDialog. The dialog leaves dismissing itself to the listener.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.enums.ReceiptType;
import com.garbevia.bestring.listeners.CashCalculatorDialogListener;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.math.BigDecimal;

/**
 * Cash calculator where the cash received is typed in. The change due follows the typed amount
 * and OK is enabled once the amount covers the payment. The receipt buttons pick how the receipt
 * goes (print only when allowed for cash); an email receipt asks for the address first. Fast
 * cash, when the menu enables it, takes the exact amount without counting.
 */
public class CashCalculatorInputDialog extends DialogFragment {

    /**
     * Bundle key shared by newInstance and onCreate for the payment.
     */
    private static final String ARG_PAYMENT = "payment";

    @BindView(R.id.total)
    TextView totalView;
    @BindView(R.id.change_due)
    TextView changeDueView;
    @BindView(R.id.amount_entry)
    EditText cashAmountInput;
    @BindView(R.id.btn_no_receipt)
    Button btnOptionNoReceipt;
    @BindView(R.id.btn_print)
    Button btnOptionPrint;
    @BindView(R.id.btn_email)
    Button btnOptionEmail;
    @BindView(R.id.btn_ok)
    Button btnOk;
    @BindView(R.id.btn_fast_cash)
    Button btnFastCash;

    /**
     * Set in onAttach; every way out of the dialog goes through it.
     */
    private CashCalculatorDialogListener mListener;
    private OrderPayment mPayment;
    private MenuCurrency mCurrency;
    private BigDecimal mTotal;
    /**
     * Change from the last refresh; OK passes this value rather than recomputing it.
     */
    private BigDecimal changeDue = BigDecimal.ZERO;
    /**
     * Current receipt choice. OK and fast cash read it instead of the buttons' selected state.
     */
    private ReceiptType receiptType;

    public static CashCalculatorInputDialog newInstance(OrderPayment payment) {
        CashCalculatorInputDialog dialog = new CashCalculatorInputDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PAYMENT, payment);
        dialog.setArguments(args);
        // Only OK, fast cash or Cancel close it, so the host always hears how the payment ended.
        dialog.setCancelable(false);
        return dialog;
    }

    public CashCalculatorInputDialog() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CashCalculatorDialogListener, otherwise this cast throws.
        mListener = (CashCalculatorDialogListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; onCreateDialog takes the total from it.
        mPayment = getArguments().getParcelable(ARG_PAYMENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_cash_calculator_input, null);
        ButterKnife.bind(this, view);

        // Currency comes from the shared cart and is set before any amount is formatted.
        mCurrency = ShoppingCart.getInstance().getShoppingCartCurrency();
        mTotal = mPayment.getAmount();
        totalView.setText(DisplayPriceFormatter.format(mTotal, mCurrency));

        // Print is hidden when it is not allowed for this payment, and the same flag is used to
        // pick the default choice.
        boolean printingAllowed = ReceiptOptionsDialog.isPrintingAllowed(getActivity(), mPayment);
        btnOptionPrint.setVisibility(printingAllowed ? View.VISIBLE : View.GONE);
        // Sets receiptType and the buttons' look before the user can press anything.
        selectReceiptType(ReceiptOptionsDialog.getDefaultReceiptType(printingAllowed));

        Menu menu = ShoppingCart.getInstance().getMenu();
        // Fast cash shows only when a menu is loaded and its cash tender enables it.
        boolean fastCashEnabled = menu != null && menu.getTenderTypes().getCash().isFastCashEnabled();
        btnFastCash.setVisibility(fastCashEnabled ? View.VISIBLE : View.GONE);

        // Every edit, including clearing the field, re-runs refreshAmounts, so change due and OK
        // follow the text as it is typed.
        cashAmountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                refreshAmounts();
            }
        });
        // The first refresh runs with the field empty, so the amount counts as zero and OK starts
        // disabled unless the total is zero or less.
        refreshAmounts();
        cashAmountInput.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.cash_calc_title)
                .setView(view);
        return builder.create();
    }

    /**
     * The typed amount, or zero while the input is empty or not a number.
     */
    private BigDecimal getAmountReceived() {
        try {
            // The text is trimmed before parsing. Text such as "12,50" or a lone "." is not a
            // BigDecimal and counts as zero, while "1e3" parses as 1000.
            return new BigDecimal(cashAmountInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private void refreshAmounts() {
        BigDecimal amountReceived = getAmountReceived();
        // Change is never negative: receiving 10.00 of 12.50 shows 0.00, 20.00 shows 7.50.
        changeDue = amountReceived.subtract(mTotal).max(BigDecimal.ZERO).setScale(2, BigDecimal.ROUND_HALF_UP);
        changeDueView.setText(DisplayPriceFormatter.format(changeDue, mCurrency));
        // OK needs the parsed amount to reach the total. For example, 12.5 against 12.50 enables
        // it, because compareTo ignores scale.
        btnOk.setEnabled(amountReceived.compareTo(mTotal) >= 0);
    }

    /**
     * Keeps receiptType and the three buttons in step, so exactly one button is selected.
     */
    private void selectReceiptType(ReceiptType type) {
        receiptType = type;
        btnOptionNoReceipt.setSelected(type == ReceiptType.NO_RECEIPT);
        btnOptionPrint.setSelected(type == ReceiptType.PRINT);
        btnOptionEmail.setSelected(type == ReceiptType.EMAIL);
        // The chosen option stands out; the others are dimmed.
        btnOptionNoReceipt.setAlpha(type == ReceiptType.NO_RECEIPT ? 1f : 0.5f);
        btnOptionPrint.setAlpha(type == ReceiptType.PRINT ? 1f : 0.5f);
        btnOptionEmail.setAlpha(type == ReceiptType.EMAIL ? 1f : 0.5f);
    }

    /**
     * The receipt buttons only change the choice; nothing is reported until OK or fast cash is
     * pressed.
     */
    @OnClick(R.id.btn_no_receipt)
    void onNoReceiptClick() {
        selectReceiptType(ReceiptType.NO_RECEIPT);
    }

    @OnClick(R.id.btn_print)
    void onPrintClick() {
        selectReceiptType(ReceiptType.PRINT);
    }

    @OnClick(R.id.btn_email)
    void setEmailClick() {
        selectReceiptType(ReceiptType.EMAIL);
    }

    @OnClick(R.id.btn_ok)
    void onOkClick() {
        // The text is parsed again rather than relying on the button state, so an amount below the
        // total never reaches the listener.
        if (getAmountReceived().compareTo(mTotal) < 0) {
            return;
        }
        // Copied for the email callback, which runs after EmailDialog returns.
        final BigDecimal change = changeDue;
        if (receiptType == ReceiptType.EMAIL) {
            EmailDialog.newInstance(email -> mListener.onCashCalculatorPositiveClick(getDialog(), change, email))
                    .show(getFragmentManager(), "EmailDialog");
        } else {
            // The boolean asks the host to print only when PRINT is the chosen type.
            mListener.onCashCalculatorPositiveClick(getDialog(), change, receiptType == ReceiptType.PRINT);
        }
    }

    @OnClick(R.id.btn_fast_cash)
    void onFastCashClick() {
        // Fast cash uses neither the typed amount nor the change. Only the email choice changes
        // what is reported, and a PRINT choice is not passed on.
        if (receiptType == ReceiptType.EMAIL) {
            EmailDialog.newInstance(email -> mListener.onFastCashClick(getDialog(), email))
                    .show(getFragmentManager(), "EmailDialog");
        } else {
            mListener.onFastCashClick(getDialog());
        }
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        // Cancel discards any typed amount.
        mListener.onCashCalculatorNegativeClick(getDialog());
    }
}
