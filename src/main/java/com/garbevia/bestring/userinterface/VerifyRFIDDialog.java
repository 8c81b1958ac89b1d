/*
 * PIN entry dialog for paying with an RFID wristband. Its OK button is enabled only once four
 * characters matching the transaction's RFID PIN are typed. OK closes this dialog and opens a tip
 * dialog that reports back here, and those callbacks are forwarded to the listener given through
 * setListener. Cancel drops the transaction and tells the listener to leave RFID mode, so
 * setListener must be called before the user can cancel or pay; otherwise the call throws and is
 * only logged.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.garbevia.bestring.R;
import com.garbevia.bestring.interfaces.TipDetailDialogListener;
import com.garbevia.bestring.interfaces.VerifyRFIDDialogListener;
import com.garbevia.bestring.services.ITransactionService;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.FCSLogger;

public class VerifyRFIDDialog extends Dialog implements View.OnClickListener,TextWatcher , TipDetailDialogListener {

	Button okBtn = null;
	Button cancelBtn = null;
	EditText pinText = null;
	Context context = null;
	VerifyRFIDDialogListener listener = null;
	BestRingTransaction brt = null;
	ITransactionService transService = null;
	FCSLogger logger = null;

	public VerifyRFIDDialog(Context context, BestRingTransaction brt, ITransactionService transService) {
		super(context);

		try {
			this.context = context;
			this.brt = brt;
			this.transService = transService;
			this.logger = FCSLogger.getInstance();

			// Remove the dialog's title
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Set the Layout content
			setContentView(R.layout.dialog_pinpad);
			// Setup the OK button 
			okBtn = (Button) findViewById(R.id.pinOKBtn);
			okBtn.setOnClickListener(this);
			// Setup the Cancel button 
			cancelBtn = (Button) findViewById(R.id.pinCancelBtn);
			cancelBtn.setOnClickListener(this);
			pinText = (EditText) findViewById(R.id.rfidPin);
			pinText.addTextChangedListener(this);
			// Set the windows Layout params 
			this.getWindow().setLayout(700, 300);
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}

	/**
	 * Receives cancelRFIDMode and payWithRFIDComplete.
	 */
	public void setListener(VerifyRFIDDialogListener list) {
		this.listener = list;
	}

	@Override
	public void onClick(View button) {
		
		try {
			// Determine which button was clicked
			switch (button.getId()) {
	
				// Handle the user pressed the "OK" button
				case R.id.pinOKBtn:
					dismiss();
					// The tip dialog takes the same transaction and service, and its callbacks
					// come back to this object as its listener.
					TipDetailDialog tipDialog = new TipDetailDialog(context, brt, transService);
					tipDialog.setListener(this);
					tipDialog.show();
					break;
	
				// Handle the user pressed the "Cancel" button
				case R.id.pinCancelBtn:
					// Clears the transaction before dismissing, so a later text change hits a null
					// and is only logged.
					brt = null;
					dismiss();
					listener.cancelRFIDMode();
					InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard that was open for PIN entry.
					inputMgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					break;
			}
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}

	/**
	 * Does not call the Dialog implementation, so the back key only logs and leaves the dialog
	 * open; OK and Cancel are the only exits.
	 */
	@Override
	public void onBackPressed() {
		try {
			logger.method_entry_trace();
		}
		catch (Exception e) {
			logger.exception(null, e);
		}

	}

	@Override
	public void afterTextChanged(Editable arg0) {
		try {
			String pin = pinText.getText().toString();
			// A four-character wrong PIN leaves the button as it was, while any other length
			// disables it.
			if (pin.length() == 4) {
				if (pin.equals(brt.getRfidPin())) {
					okBtn.setEnabled(true);
				}
			}
			else {
				okBtn.setEnabled(false);
			}
		}
		catch(Exception e) {
			logger.exception(null, e);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		logger.method_entry_trace();
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		logger.method_entry_trace();
	}

	/**
	 * Called when the tip dialog's payment flow completes; the completion is passed on to this
	 * dialog's listener.
	 */
	@Override
	public void paymentCompleteDialogDismissed() {
		try {
			listener.payWithRFIDComplete();
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}

	/**
	 * Called when RFID mode is cancelled from the tip dialog; forwarded to this dialog's listener
	 * as with Cancel here.
	 */
	@Override
	public void cancelRFIDMode() {
		try {
			listener.cancelRFIDMode();
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}
}
