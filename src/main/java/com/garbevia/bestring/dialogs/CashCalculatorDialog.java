package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.ReceiptOptions;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

/**
 * DialogFragment that allows the user to enter the amount of cash received until
 * the total amount is reached.
 */

public class CashCalculatorDialog extends DialogFragment {
    private static final String ARG_ORDER = "order";
    private static final String ARG_PAYMENT = "payment";

    private Order mOrder;
    private OrderPayment mPayment;
    private MenuCurrency mCurrency;

    private CashCalculatorDialogListener mListener;

    // Change due response data
    private double mTotal;                 // Order total
    /**
     * These counts only feed the decrease-button labels and their guards; the money itself is
     * summed in amountReceived.
     */
    private int counter100;                // # $100 dollar bills received
    private int counter50;                 // # $50 dollar bills received
    private int counter20;                 // # $20 dollar bills received
    private int counter10;                 // # $10 dollar bills received
    private int counter5;                  // # $5 dollar bills received
    private int counter1;                  // # $1 dollar bills received
    private int counterQuarter;            // # Quarters received
    private int counterDime;               // # Dimes received
    private int counterNickel;             // # Nickels received
    private int counterPenny;              // # Pennies received
    /**
     * Running sum of all bills and coins, raised and lowered together with the counters.
     */
    private double amountReceived;         // Amount received
    /**
     * Recomputed by refreshAmounts after every change and passed to the listener on OK.
     */
    private double changeDue;              // Change due

    @BindView(R.id.label_coupon) TextView labelCoupon;
    @BindView(R.id.coupon) TextView couponView;
    @BindView(R.id.label_service_fee) TextView labelServiceFee;
    @BindView(R.id.service_fee) TextView serviceFeeView;
    @BindView(R.id.taxes) TextView taxesView;
    @BindView(R.id.subtotal) TextView subtotalView;
    @BindView(R.id.total) TextView totalView;
    @BindView(R.id.amount_received) TextView amountReceivedView;
    @BindView(R.id.change_due) TextView changeDueView;
    @BindView(R.id.btn_decrease_100) Button btnDecrease100;
    @BindView(R.id.btn_decrease_50) Button btnDecrease50;
    @BindView(R.id.btn_decrease_20) Button btnDecrease20;
    @BindView(R.id.btn_decrease_10) Button btnDecrease10;
    @BindView(R.id.btn_decrease_5) Button btnDecrease5;
    @BindView(R.id.btn_decrease_1) Button btnDecrease1;
    @BindView(R.id.btn_decrease_quarter) Button btnDecreaseQuarter;
    @BindView(R.id.btn_decrease_dime) Button btnDecreaseDime;
    @BindView(R.id.btn_decrease_nickel) Button btnDecreaseNickel;
    @BindView(R.id.btn_decrease_penny) Button btnDecreasePenny;
    @BindView(R.id.option_print) RadioButton optionPrint;
    @BindView(R.id.option_email) RadioButton optionEmail;
    @BindView(R.id.option_no_receipt) RadioButton optionNoReceipt;

    /**
     * Creates a new instance
     * @return Instance of this class
     */
    public static CashCalculatorDialog
    newInstance(Order order, OrderPayment payment) {
        CashCalculatorDialog fragment = new CashCalculatorDialog();
        // Back presses and taps outside cannot close the dialog; only OK or Cancel can.
        fragment.setCancelable(false);

        Bundle args = new Bundle();
        // Kept in the arguments so a recreated fragment can read them back in onCreate. Both
        // models must be Parcelable.
        args.putParcelable(ARG_ORDER, order);
        args.putParcelable(ARG_PAYMENT, payment);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments exist only when the fragment was built through newInstance.
        mOrder = getArguments().getParcelable(ARG_ORDER);
        mPayment = getArguments().getParcelable(ARG_PAYMENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate layout resource
        View dialogContent = getActivity().getLayoutInflater().
            inflate(R.layout.dialog_cash_calculator, null);
        ButterKnife.bind(this, dialogContent);

        // Read from the cart singleton when the dialog is built and used for every formatted
        // amount.
        mCurrency = ShoppingCart.getInstance().getShoppingCartCurrency();

        // Amount due
        mTotal = mPayment.getAmount().doubleValue();
        // mTotal is this payment's amount, not the order total, so received cash and change are
        // measured against the payment alone.
        totalView.setText(DisplayPriceFormatter.format(mTotal, mCurrency));

        // Taxes and subtotal
        taxesView.setText(DisplayPriceFormatter.
            format(mOrder.getTaxesTotal(), mCurrency));
        subtotalView.setText(DisplayPriceFormatter.
            format(mOrder.getSubtotal(), mCurrency));

        // Default amounts
        amountReceivedView.
            setText(DisplayPriceFormatter.format(0.0, mCurrency));
        changeDueView.
            setText(DisplayPriceFormatter.format(0.0, mCurrency));

        // Coupon
        for (OrderPayment payment : mOrder.getPayments()) {
            // Only the first variable-value coupon payment is shown; any later ones are ignored.
            if (payment.getType() == TenderType.COUPON_VARIABLE_VALUE) {
                labelCoupon.setVisibility(View.VISIBLE);
                couponView.setVisibility(View.VISIBLE);
                couponView.setText(DisplayPriceFormatter.
                    format(payment.getAmount(), mCurrency));
                break;
            }
        }

        // Service fee
        if (mOrder.getServiceFeeRate() > 0) {
            labelServiceFee.setVisibility(View.VISIBLE);
            // Whether the label shows depends on the order's rate, but the label text uses the
            // cart's rate.
            labelServiceFee.setText(getString(R.string.label_service_fee_rate,
                ShoppingCart.getInstance().getServiceFeeRate()));
            serviceFeeView.setVisibility(View.VISIBLE);
            serviceFeeView.setText(DisplayPriceFormatter.
                format(mOrder.getServiceFee(), mCurrency));
        }

        // Receipt options
        ReceiptOptions receiptOptions = ShoppingCart.getInstance().
            getMenu().getReceiptOptions();

        // By default printing is allowed
        boolean allowPrinting = true;

        // Check that a printer is configured in this tablet and that
        // printing is enabled and that it is allowed for this payment type
        if (!ReceiptPrinterManager.isPrinterConfigured(getActivity()) ||
            !receiptOptions.isEnabled() ||
            !receiptOptions.getPrintableTenders().contains(mPayment.getType())) {

            // Hide radio button and set flag for printing
            optionPrint.setVisibility(View.GONE);
            // If any of the three checks fails, the print option is hidden, and the
            // default-selection switch below reads this flag.
            allowPrinting = false;
        } else
            optionPrint.setVisibility(View.VISIBLE);

        // The "No receipt" option is always available
        // Now check what should be selected by default
        switch(receiptOptions.getDefaultReceiptType()) {
            // The email option is never hidden. A default type outside these three cases leaves
            // every option unchecked.
            case NO_RECEIPT:
                optionNoReceipt.setChecked(true);
                break;

            case PRINT:
                // A PRINT default falls back to no receipt so that a hidden option is never the
                // one selected.
                if (allowPrinting)
                    optionPrint.setChecked(true);

                else
                    // Printing cannot be allowed
                    optionNoReceipt.setChecked(true);
                break;

            case EMAIL:
                optionEmail.setChecked(true);
                break;
        }

        // Create AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_complete_purchase_title)
            .setView(dialogContent)
            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                // The empty listener makes AlertDialog create a positive button at all; the real
                // handler replaces it in onStart.
                public void onClick(DialogInterface dialog, int id) {}
            })
            .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            // AlertDialog still dismisses after this handler returns, so the host is told before
            // the dialog closes.
            public void onClick(DialogInterface dialog, int id) {
                // Send the negative button event back to the host activity
                mListener.onCashCalculatorNegativeClick(dialog);
            }
        });

        return builder.create();
    }

    /**
     * AlertDialog creates its buttons only once the dialog is shown, and super.onStart() is what
     * shows it, so the button lookup must come after that call.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Overrides the positive button listener in order to prevent the
        // dialog from closing unless the user has entered enough cash
        Button positiveButton = ((AlertDialog)getDialog()).
            getButton(AlertDialog.BUTTON_POSITIVE);
        // Enabled only when the amount received so far covers the total; refreshAmounts keeps it
        // in step afterwards.
        positiveButton.setEnabled(hasEnoughCash());
        // Replacing the button's own click listener skips AlertDialog's automatic dismiss, so OK
        // never closes this dialog by itself; the dialog handed to the listener is how the host
        // closes it.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email dialog needs to be shown if the receipt type is "email"
                if (optionEmail.isChecked()) {
                    // Instantiate dialog
                    EmailDialog emailDialog = EmailDialog.newInstance(new EmailDialog.EmailDialogListener() {
                        @Override
                        public void onEmailEntered(String email) {
                            // Return both the change due and the email
                            mListener.onCashCalculatorPositiveClick(
                                getDialog(), changeDue, email);
                        }
                    });

                    // Show dialog
                    emailDialog.show(getFragmentManager(), "EmailDialog");
                }
                else
                    // Return change due
                    // The check for "printReceipt" can be inferred from optionPrint.isChecked()
                    mListener.onCashCalculatorPositiveClick(
                        getDialog(), changeDue, optionPrint.isChecked());
            }
    });
    }

    /**
     * Required: Verify that the host activity implements the callback interface
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host activity does not implement
        // CashCalculatorDialogListener.
        mListener = (CashCalculatorDialogListener)activity;
    }

    /**
     * Increase one hundred dollar bill quantity
     */
    @OnClick(R.id.btn_increase_100)
    void onIncrease100Click() {
        // The amount changes before refreshAmounts so that the labels and OK state match this
        // click. The decrease button's text doubles as the count display.
        amountReceived += 100;
        counter100++;
        refreshAmounts();
        btnDecrease100.setText(String.valueOf(counter100));
    }

    /**
     * Decrease one hundred dollar bill quantity
     */
    @OnClick(R.id.btn_decrease_100)
    void onDecrease100Click() {
        // The count guard stops both this count and amountReceived from dropping below what was
        // actually entered.
        if (counter100 > 0) {
            amountReceived -= 100.00;
            counter100--;
            refreshAmounts();
            btnDecrease100.setText(String.valueOf(counter100));
        }
    }

    /**
     * Increase fifty dollar bill quantity
     */
    @OnClick(R.id.btn_increase_50)
    void onIncrease50Click() {
        amountReceived += 50;
        counter50++;
        refreshAmounts();
        btnDecrease50.setText(String.valueOf(counter50));
    }

    /**
     * Decrease fifty dollar bill quantity
     */
    @OnClick(R.id.btn_decrease_50)
    void onDecrease50Click() {
        if (counter50 > 0) {
            amountReceived -= 50;
            counter50--;
            refreshAmounts();
            btnDecrease50.setText(String.valueOf(counter50));
        }
    }

    /**
     * Increase twenty dollar bill quantity
     */
    @OnClick(R.id.btn_increase_20)
    void onIncrease120Click() {
        amountReceived += 20;
        counter20++;
        refreshAmounts();
        btnDecrease20.setText(String.valueOf(counter20));
    }

    /**
     * Decrease twenty dollar bill quantity
     */
    @OnClick(R.id.btn_decrease_20)
    void onDecrease20Click() {
        if (counter20 > 0) {
            amountReceived -= 20;
            counter20--;
            refreshAmounts();
            btnDecrease20.setText(String.valueOf(counter20));
        }
    }

    /**
     * Increase ten dollar bill quantity
     */
    @OnClick(R.id.btn_increase_10)
    void onIncrease10Click() {
        amountReceived += 10;
        counter10++;
        refreshAmounts();
        btnDecrease10.setText(String.valueOf(counter10));
    }

    /**
     * Decrease ten dollar bill quantity
     */
    @OnClick(R.id.btn_decrease_10)
    void onDecrease10Click() {
        if (counter10 > 0) {
            amountReceived -= 10;
            counter10--;
            refreshAmounts();
            btnDecrease10.setText(String.valueOf(counter10));
        }
    }

    /**
     * Increase five dollar bill quantity
     */
    @OnClick(R.id.btn_increase_5)
    void onIncrease5Click() {
        amountReceived += 5;
        counter5++;
        refreshAmounts();
        btnDecrease5.setText(String.valueOf(counter5));
    }

    /**
     * Decrease five dollar bill quantity
     */
    @OnClick(R.id.btn_decrease_5)
    void onDecrease5Click() {
        if (counter5 > 0) {
            amountReceived -= 5;
            counter5--;
            refreshAmounts();
            btnDecrease5.setText(String.valueOf(counter5));
        }
    }

    /**
     * Increase one dollar bill quantity
     */
    @OnClick(R.id.btn_increase_1)
    void onIncrease1Click() {
        amountReceived += 1;
        counter1++;
        refreshAmounts();
        btnDecrease1.setText(String.valueOf(counter1));
    }

    /**
     * Decrease one dollar bill quantity
     */
    @OnClick(R.id.btn_decrease_1)
    void onDecrease1Click() {
        if (counter1 > 0) {
            amountReceived -= 1;
            counter1--;
            refreshAmounts();
            btnDecrease1.setText(String.valueOf(counter1));
        }
    }

    /**
     * Increase quarter quantity
     */
    @OnClick(R.id.btn_increase_quarter)
    void onIncreaseQuarterClick() {
        // Coins add fractions of a currency unit into the same running amountReceived as the
        // bills.
        amountReceived += 0.25;
        counterQuarter++;
        refreshAmounts();
        btnDecreaseQuarter.setText(String.valueOf(counterQuarter));
    }

    /**
     * Decrease quarter quantity
     */
    @OnClick(R.id.btn_decrease_quarter)
    void onDecreaseQuarterClick() {
        if (counterQuarter > 0) {
            amountReceived -= 0.25;
            counterQuarter--;
            refreshAmounts();
            btnDecreaseQuarter.setText(String.valueOf(counterQuarter));
        }
    }

    /**
     * Increase dime quantity
     */
    @OnClick(R.id.btn_increase_dime)
    void onIncreaseDimeClick() {
        amountReceived += 0.10;
        counterDime++;
        refreshAmounts();
        btnDecreaseDime.setText(String.valueOf(counterDime));
    }

    /**
     * Decrease dime quantity
     */
    @OnClick(R.id.btn_decrease_dime)
    void onDecreaseDimeClick() {
        if (counterDime > 0) {
            amountReceived -= 0.10;
            counterDime--;
            refreshAmounts();
            btnDecreaseDime.setText(String.valueOf(counterDime));
        }
    }

    /**
     * Increase nickel quantity
     */
    @OnClick(R.id.btn_increase_nickel)
    void onIncreaseNickelClick() {
        amountReceived += 0.05;
        counterNickel++;
        refreshAmounts();
        btnDecreaseNickel.setText(String.valueOf(counterNickel));
    }

    /**
     * Decrease nickel quantity
     */
    @OnClick(R.id.btn_decrease_nickel)
    void onDecreaseNickelClick() {
        if (counterNickel > 0) {
            amountReceived -= 0.05;
            counterNickel--;
            refreshAmounts();
            btnDecreaseNickel.setText(String.valueOf(counterNickel));
        }
    }

    /**
     * Increase penny quantity
     */
    @OnClick(R.id.btn_increase_penny)
    void onIncreasePennyClick() {
        amountReceived += 0.01;
        counterPenny++;
        refreshAmounts();
        btnDecreasePenny.setText(String.valueOf(counterPenny));
    }

    /**
     * Decrease penny quantity
     */
    @OnClick(R.id.btn_decrease_penny)
    void onDecreasePennyClick() {
        if (counterPenny > 0) {
            amountReceived -= 0.01;
            counterPenny--;
            refreshAmounts();
            btnDecreasePenny.setText(String.valueOf(counterPenny));
        }
    }

    /**
     * Amounts and bills quantities/amounts changed,
     * refresh amount received and change due
     */
    private void refreshAmounts() {
        // Calculate change due
        changeDue = amountReceived - mTotal;
        // Change due is never negative. With a total of 12.50, receiving 10.00 shows 0.00 and
        // receiving 20.00 shows 7.50. OK is enabled exactly when amountReceived is at least
        // mTotal, equal included, and a later decrease can disable it again.
        if (changeDue < 0)
            changeDue = 0.00;

        // Output data
        amountReceivedView.setText(DisplayPriceFormatter.
            format(amountReceived, mCurrency));
        changeDueView.setText(DisplayPriceFormatter.
            format(changeDue, mCurrency));

        // OK button must only be enabled if it's been received enough cash to pay
        if (!hasEnoughCash())
            ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        else
            ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
    }

    /**
     * Compares received cash and total in whole hundredths so binary rounding does not matter
     */
    private boolean hasEnoughCash() {
        return Math.round(amountReceived * 100) >= Math.round(mTotal * 100);
    }

    /**
     * Callback interface to allow communication with the host activity
     */
    public interface CashCalculatorDialogListener {
        /**
         * Called with a print flag when print or no receipt is chosen, false for no receipt; the
         * String overload is used when email is chosen.
         */
        void onCashCalculatorPositiveClick(DialogInterface dialog, double changeDue, boolean printReceipt);
        void onCashCalculatorPositiveClick(DialogInterface dialog, double changeDue, String email);
        void onCashCalculatorNegativeClick(DialogInterface dialog);
    }
}
