/*
 * Takes card details typed by hand and checks them with CreditCardUtils. It then passes the host
 * activity a CreditCardInfo in which number, name and expiry are Keyczar ciphertext, and only the
 * first six and last four digits and the card type are clear. Any failed check shows an error
 * through DialogHelper and leaves this dialog open for correction. Success and Cancel both hide
 * the keyboard, call CreditCardEntryDialogListener and then dismiss.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.CreditCardValidationResult;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.CreditCardUtils;
import com.garbevia.bestring.utils.DialogHelper;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

/**
 * Manual card entry: cardholder name, card number and expiry (MM, YY). OK checks the number
 * (digits, Luhn, known type and length, no test cards) and the expiry with CreditCardUtils and
 * shows the card error otherwise; a good card goes to the host with its number, name and expiry
 * encrypted with the app's keys and only the first six and last four digits in clear.
 */
public class CreditCardEntryDialog extends DialogFragment {
    /**
     * Log tag for encryption failures.
     */
    private static final String TAG = CreditCardEntryDialog.class.getName();

    @BindView(R.id.cc_name_input)
    EditText nameInput;
    @BindView(R.id.cc_number_input)
    EditText numberInput;
    @BindView(R.id.cc_month_input)
    EditText monthInput;
    @BindView(R.id.cc_year_input)
    EditText yearInput;

    /**
     * Host activity, set in onAttach.
     */
    private CreditCardEntryDialogListener mListener;

    public static CreditCardEntryDialog newInstance() {
        CreditCardEntryDialog dialog = new CreditCardEntryDialog();
        // Only OK with a valid card or Cancel close it, so the host always hears how it ended.
        dialog.setCancelable(false);
        return dialog;
    }

    public CreditCardEntryDialog() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CreditCardEntryDialogListener, otherwise this cast throws.
        mListener = (CreditCardEntryDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_credit_card_entry, null);
        ButterKnife.bind(this, view);
        // Focus starts on the card number field.
        numberInput.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.cc_entry_title)
                .setView(view);
        return builder.create();
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // Spaces and dashes typed as separators are not part of the number.
        String number = numberInput.getText().toString().replaceAll("[\\s-]", "");
        // Month, year and name are only trimmed. The name is never checked and may be empty.
        String month = monthInput.getText().toString().trim();
        String year = yearInput.getText().toString().trim();
        String name = nameInput.getText().toString().trim();

        // On a bad number the error depends on the detected type: a type of UNKNOWN reports
        // UNKNOWN_TYPE, and any other failure reports INVALID_CARD.
        if (!CreditCardUtils.isNumberValid(number)) {
            CreditCardType type = CreditCardUtils.getCreditCardType(number);
            DialogHelper.showCreditCardErrorDialog(getActivity(),
                    type == CreditCardType.UNKNOWN ? CreditCardValidationResult.UNKNOWN_TYPE : CreditCardValidationResult.INVALID_CARD, null);
            return;
        }
        // The expiry is checked only after the number passes, and its own result is shown as
        // returned.
        CreditCardValidationResult expiryResult = CreditCardUtils.isExpirationDateValid(month, year);
        if (expiryResult != CreditCardValidationResult.VALID) {
            DialogHelper.showCreditCardErrorDialog(getActivity(), expiryResult, null);
            return;
        }
        // Months are kept as two digits, as read from a card: 3 becomes 03.
        if (month.length() == 1) {
            month = "0" + month;
        }

        CreditCardInfo creditCardInfo = new CreditCardInfo();
        try {
            // Keys are loaded from the app resources under "keys" each time OK is pressed, and one
            // Crypter encrypts all four values.
            Crypter crypter = new Crypter(new AndroidKeyczarReader(getResources(), "keys"));
            creditCardInfo.setNumber(crypter.encrypt(number));
            creditCardInfo.setCardholderName(crypter.encrypt(name));
            creditCardInfo.setEncryptedExpirationMonth(crypter.encrypt(month));
            creditCardInfo.setEncryptedExpirationYear(crypter.encrypt(year));
        } catch (KeyczarException e) {
            Log.e(TAG, "Unable to encrypt the card details", e);
            DialogHelper.showOKAlert(getActivity(), R.string.cc_entry_error_encryption, R.string.dlg_title_card_error);
            return;
        }
        // These calls rely on isNumberValid having passed. For a 16-digit number, substring(0, 6)
        // keeps digits 1 to 6 and substring(12) keeps digits 13 to 16.
        creditCardInfo.setFirstSix(number.substring(0, 6));
        creditCardInfo.setLastFour(number.substring(number.length() - 4));
        // The type is taken from the clear number, since the stored number is ciphertext.
        creditCardInfo.setType(CreditCardUtils.getCreditCardType(number));

        // The keyboard is hidden while the input is still attached, then the host is told, then
        // the dialog is dismissed.
        hideSoftKeyboard();
        mListener.onCreditCardEntered(creditCardInfo);
        dismiss();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        hideSoftKeyboard();
        // No card data is passed on cancel, and the host is told before the dialog is dismissed.
        mListener.onCreditCardEntryCancelled();
        dismiss();
    }

    /**
     * Does nothing when the input method service is unavailable.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(numberInput.getWindowToken(), 0);
        }
    }

    /**
     * Must be implemented by the host activity; onAttach casts to it.
     */
    public interface CreditCardEntryDialogListener {
        /**
         * @param creditCardInfo the checked card, number, name and expiry encrypted
         */
        void onCreditCardEntered(CreditCardInfo creditCardInfo);

        /**
         * Called only from Cancel, since the dialog cannot be cancelled any other way.
         */
        void onCreditCardEntryCancelled();
    }
}
