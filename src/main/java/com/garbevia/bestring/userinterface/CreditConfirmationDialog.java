/*
 * Shows a dialog that asks how the receipt for a completed credit transaction is delivered: no
 * receipt, printed, or by email. The constructor picks the starting choice from defaultReceipt and
 * offers printing only when printer info is found. OK reports the choice through the listener as
 * (true, null) for print, (false, null) for none, or (false, address) for email. Email needs a
 * valid address, tracked by emailEntered and by enabling OK in afterTextChanged. onCheckedChanged
 * greys out or enables the email field as the selection changes.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.interfaces.CreditConfirmationDialogListener;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;

public class CreditConfirmationDialog extends Dialog implements View.OnClickListener, View.OnKeyListener, RadioGroup.OnCheckedChangeListener, TextWatcher {
	/**
	 * Set by afterTextChanged and onKey once the email field holds a valid address; it gates the
	 * email branch of OK.
	 */
	private boolean emailEntered = false;
	private RadioGroup receiptGroup = null;
	private RadioButton printerRB = null;
	private RadioButton emailRB = null;
	private RadioButton noReceiptRB = null;
	@SuppressWarnings("unused")
	private boolean noReceipt = false;
	private boolean printReceipt = false;
	@SuppressWarnings("unused")
	private boolean emailReceipt = false;
	private Button okButton = null;
	private Button cancelButton = null;
	private TextView emailAddrLabel = null;
	private EditText emailAddrText = null;
	private Context context = null;
	
	private CreditConfirmationDialogListener ccdListener = null;
	private FCSLogger logger = null;

	public CreditConfirmationDialog(Context context, int defaultReceipt) {
		super(context);
		logger = FCSLogger.getInstance();
		
		try {
			this.context = context;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.credit_completion_confirmation);

			receiptGroup = (RadioGroup) findViewById(R.id.creditConfirmRG);
		
			noReceiptRB = (RadioButton) findViewById(R.id.noReceiptRB);
			printerRB = (RadioButton) findViewById(R.id.printRB);
			emailRB = (RadioButton) findViewById(R.id.emailRB);

			// The printer is looked up once here; with no printer, a default of 1 falls back to no
			// receipt.
			ReceiptPrinter printer = StarPrinterUtilities.getPrinterInfo(context);
			// 1 = printed receipt, 0 = no receipt, 2 = email receipt
			if(defaultReceipt==1) {
				if(printer!=null) {
					printReceipt = true;
					printerRB.setChecked(true);
				} else {
					noReceipt = true;
					noReceiptRB.setChecked(true);
				}
			} else if (defaultReceipt==0) {
				noReceipt = true;
				noReceiptRB.setChecked(true);
			} else if (defaultReceipt==2) {
				emailReceipt = true;
				emailRB.setChecked(true);
			}
			
			if(printer == null)
				printerRB.setVisibility(View.INVISIBLE);
			
			okButton = (Button) findViewById(R.id.creditCompletionButton);
			okButton.setOnClickListener(this);
			cancelButton = (Button) findViewById(R.id.creditCancelButton);
			cancelButton.setOnClickListener(this);
	
			emailAddrLabel = (TextView) findViewById(R.id.emailAddr);
			emailAddrText = (EditText) findViewById(R.id.emailAddrText);
			emailAddrText.setEnabled(false);
			// TYPE_NULL keeps the field from taking typed input until email is chosen.
			emailAddrText.setInputType(InputType.TYPE_NULL);
			
			emailAddrText.addTextChangedListener(this);
			receiptGroup.setOnCheckedChangeListener(this);
			// setChecked ran before this listener was set, so it is called once by hand to sync
			// the email field and OK with the starting choice.
			onCheckedChanged(receiptGroup, receiptGroup.getCheckedRadioButtonId());
		} catch (Exception e) {
			logger.exception(null, e);			
		}
	}

	@Override
	public void onClick(View v) {
		try {
			logger.method_entry_trace();
	
			Button b = (Button) v;
	
			// OK does not dismiss the dialog itself; with email chosen and no valid address it
			// does nothing.
			if(b==okButton) {
				if(receiptGroup.getCheckedRadioButtonId() == R.id.noReceiptRB) {
					if(ccdListener != null)
						ccdListener.ccdPositiveButtonClicked(false, null);
				} else if(receiptGroup.getCheckedRadioButtonId() == R.id.printRB) {
					if(ccdListener != null)
						ccdListener.ccdPositiveButtonClicked(true, null);
				} else if(receiptGroup.getCheckedRadioButtonId() == R.id.emailRB && emailEntered) {
					if(ccdListener != null)
						ccdListener.ccdPositiveButtonClicked(false, emailAddrText.getText().toString());
					else
						GeneralUtilities.showOKAlert(context, "INVALID EMAIL ADDRESS", "EMAIL ADDRESS ERROR");				
				}
			} else if (b == cancelButton) {
				// The email field is disabled again before the listener is told about the cancel.
				emailAddrText.setEnabled(false);
				emailAddrText.setInputType(InputType.TYPE_NULL);
				
				if(ccdListener != null)
					ccdListener.ccdNegativeButtonClicked();
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		try {
			logger.method_entry_trace();
			
			if(checkedId==R.id.emailRB) {
				emailAddrLabel.setTextColor (context.getResources().getColor(R.color.Black));
				emailAddrText.setEnabled(true);
				emailAddrText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				emailAddrText.requestFocus();
				// OK is disabled until a text change shows a valid address; choosing email again
				// with a valid address already typed leaves OK off until the text is edited.
				okButton.setEnabled(false);
			} else {
				emailAddrLabel.setTextColor (context.getResources().getColor(R.color.CCC));
				emailAddrText.setEnabled(false);
				emailAddrText.setInputType(InputType.TYPE_NULL);
				okButton.setEnabled(true);
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean consumed = false;
		logger.method_entry_trace();

		String emailAddrString = emailAddrText.getText().toString();
		// Can only set emailEntered, never clear it; returning false lets the key reach the field.
		if(emailAddrString.length()>0 && GeneralUtilities.isValidEmailAddress(emailAddrString))
			emailEntered = true;

		return consumed;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		try {
			logger.method_entry_trace();

			// Check to see if a proper email address has been entered
			String emailAddrString = emailAddrText.getText().toString();
			// Empty or invalid text clears emailEntered and disables OK.
			if(emailAddrString.length()>0 && GeneralUtilities.isValidEmailAddress(emailAddrString)) {
				emailEntered = true;
				okButton.setEnabled(true);
			} else {
				emailEntered = false;
				okButton.setEnabled(false);
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		try {
			logger.method_entry_trace();
		} catch (Exception e) {
			logger.exception(null, e);
		}		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try {
			logger.method_entry_trace();
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	public void setCreditConfirmationDialogListener (CreditConfirmationDialogListener listener) {
		ccdListener = listener;
	}
}
