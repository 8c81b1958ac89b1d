/*
 * Cash tender screen for one OrderPayment: the total comes from the payment, the currency from the
 * shared ShoppingCart, and a grid of denomination buttons adds to a running amount received. Every
 * change to that amount goes through refreshAmounts, which recomputes change due and whether OK is
 * enabled. OK, fast cash and Cancel all report to the host activity through
 * CashCalculatorDialogListener. When email is chosen, OK and fast cash first show EmailDialog and
 * report only once it returns an address. The dialog never dismisses itself; closing it is left to
 * the listener, which receives it.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.listeners.CashCalculatorDialogListener;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.math.BigDecimal;

/**
 * Cash calculator where the cash received is counted with one button per bill and coin; Clear
 * starts the count again. The change due follows the count and OK is enabled once the count covers
 * the payment. The receipt goes as chosen below (print only when allowed for cash); an email
 * receipt asks for the address first. Fast cash, when the menu enables it, takes the exact amount.
 */
public class CashCalculatorButtonsDialog extends DialogFragment {

    /**
     * Bundle key under which newInstance stores the payment and onCreate reads it back.
     */
    private static final String ARG_PAYMENT = "payment";

    /**
     * Values of the denomination buttons, largest first, added to the grid in this order. They are
     * plain amounts and are formatted with the cart's currency only for their labels.
     */
    private static final BigDecimal[] DENOMINATIONS = {
            new BigDecimal("100"), new BigDecimal("50"), new BigDecimal("20"), new BigDecimal("10"), new BigDecimal("5"),
            new BigDecimal("1"), new BigDecimal("0.25"), new BigDecimal("0.10"), new BigDecimal("0.05"), new BigDecimal("0.01")};

    @BindView(R.id.total)
    TextView totalView;
    @BindView(R.id.amount_received)
    TextView amountReceivedView;
    @BindView(R.id.change_due)
    TextView changeDueView;
    @BindView(R.id.denominations)
    GridLayout denominationsView;
    @BindView(R.id.option_no_receipt)
    RadioButton optionNoReceipt;
    @BindView(R.id.option_print)
    RadioButton optionPrint;
    @BindView(R.id.option_email)
    RadioButton optionEmail;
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
    /**
     * Amount to collect, taken from the payment in onCreateDialog; refreshAmounts compares against
     * it, so it must be set before the first refresh.
     */
    private BigDecimal mTotal;
    /**
     * Running total of denomination taps since the dialog was built or Clear was pressed. It is
     * not saved, so a recreated dialog starts again from zero.
     */
    private BigDecimal amountReceived = BigDecimal.ZERO;
    /**
     * Change from the last refresh; OK hands this value to the listener rather than recomputing
     * it.
     */
    private BigDecimal changeDue = BigDecimal.ZERO;

    public static CashCalculatorButtonsDialog newInstance(OrderPayment payment) {
        CashCalculatorButtonsDialog dialog = new CashCalculatorButtonsDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PAYMENT, payment);
        dialog.setArguments(args);
        // Only OK, fast cash or Cancel close it, so the host always hears how the payment ended.
        dialog.setCancelable(false);
        return dialog;
    }

    public CashCalculatorButtonsDialog() {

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
        // The payment is read once here; onCreateDialog takes the total from it.
        mPayment = getArguments().getParcelable(ARG_PAYMENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_cash_calculator_buttons, null);
        ButterKnife.bind(this, view);

        // Currency comes from the shared cart, not the payment, and is read before any amount is
        // formatted.
        mCurrency = ShoppingCart.getInstance().getShoppingCartCurrency();
        mTotal = mPayment.getAmount();
        totalView.setText(DisplayPriceFormatter.format(mTotal, mCurrency));

        // One button per denomination is added in code; each click adds its fixed value. For
        // example, tapping 20 twice and 0.25 once gives 40.25.
        for (final BigDecimal denomination : DENOMINATIONS) {
            Button button = new Button(getActivity());
            button.setText(DisplayPriceFormatter.format(denomination, mCurrency));
            button.setOnClickListener(v -> {
                amountReceived = amountReceived.add(denomination);
                refreshAmounts();
            });
            denominationsView.addView(button);
        }

        // Print is hidden, not just disabled, when it is not allowed for this payment, and the
        // same flag is passed when choosing the default receipt.
        boolean printingAllowed = ReceiptOptionsDialog.isPrintingAllowed(getActivity(), mPayment);
        optionPrint.setVisibility(printingAllowed ? View.VISIBLE : View.GONE);
        switch (ReceiptOptionsDialog.getDefaultReceiptType(printingAllowed)) {
            case PRINT:
                optionPrint.setChecked(true);
                break;
            case EMAIL:
                optionEmail.setChecked(true);
                break;
            // Any other default, including NO_RECEIPT, checks the no-receipt option.
            default:
                optionNoReceipt.setChecked(true);
                break;
        }

        Menu menu = ShoppingCart.getInstance().getMenu();
        // Fast cash shows only when a menu is loaded and its cash tender enables it; with no menu
        // the button stays hidden.
        boolean fastCashEnabled = menu != null && menu.getTenderTypes().getCash().isFastCashEnabled();
        btnFastCash.setVisibility(fastCashEnabled ? View.VISIBLE : View.GONE);

        // The first refresh shows 0 received and leaves OK disabled unless the total is zero or
        // less.
        refreshAmounts();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.cash_calc_title)
                .setView(view);
        return builder.create();
    }

    private void refreshAmounts() {
        // Change is never negative: receiving 10.00 of 12.50 shows 0.00, 20.00 shows 7.50.
        changeDue = amountReceived.subtract(mTotal).max(BigDecimal.ZERO).setScale(2, BigDecimal.ROUND_HALF_UP);
        amountReceivedView.setText(DisplayPriceFormatter.format(amountReceived, mCurrency));
        changeDueView.setText(DisplayPriceFormatter.format(changeDue, mCurrency));
        // OK is enabled exactly when the amount received reaches the total. For example, 12.50
        // received against 12.50 enables it with 0.00 change.
        btnOk.setEnabled(amountReceived.compareTo(mTotal) >= 0);
    }

    @OnClick(R.id.btn_clear)
    void onClearClick() {
        // Clear resets the whole count; a single tap cannot be taken back.
        amountReceived = BigDecimal.ZERO;
        refreshAmounts();
    }

    @OnClick(R.id.btn_ok)
    void onOkClick() {
        // Checked again even though the button is disabled below the total, so this path never
        // reports an underpaid cash payment.
        if (amountReceived.compareTo(mTotal) < 0) {
            return;
        }
        // Copied so the email callback, which runs later, reports the change shown when OK was
        // pressed.
        final BigDecimal change = changeDue;
        if (optionEmail.isChecked()) {
            // The host hears nothing until EmailDialog hands back an address; getDialog() is
            // evaluated then, inside the callback.
            EmailDialog.newInstance(email -> mListener.onCashCalculatorPositiveClick(getDialog(), change, email))
                    .show(getFragmentManager(), "EmailDialog");
        } else {
            // Without email, the boolean tells the host to print; it is true only when Print is
            // the checked option.
            mListener.onCashCalculatorPositiveClick(getDialog(), change, optionPrint.isChecked());
        }
    }

    @OnClick(R.id.btn_fast_cash)
    void onFastCashClick() {
        // Fast cash ignores the counted amount and the change. Only the email choice changes what
        // is reported, and a Print choice is not passed on.
        if (optionEmail.isChecked()) {
            EmailDialog.newInstance(email -> mListener.onFastCashClick(getDialog(), email))
                    .show(getFragmentManager(), "EmailDialog");
        } else {
            mListener.onFastCashClick(getDialog());
        }
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        // Cancel reports even after amounts were counted; the count is discarded.
        mListener.onCashCalculatorNegativeClick(getDialog());
    }
}
