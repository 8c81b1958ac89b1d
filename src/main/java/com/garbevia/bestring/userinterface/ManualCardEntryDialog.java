/*
 * Collects a cardholder last name, a card number and a two-digit expiry month and year, and passes
 * them as an EncryptedPaymentData to a ManualCardEntryListener when the completion button is
 * pressed. The four fields share this dialog as their TextWatcher. After every edit,
 * afterTextChanged re-checks the whole form: it enables the completion button for a complete,
 * unexpired entry, disables it while any field is incomplete, and shows an expiry alert for an
 * expired entry. onClick reads the fields at press time, and the buttons do nothing until a
 * listener has been set.
 */
package com.garbevia.bestring.userinterface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.interfaces.ManualCardEntryListener;
import com.garbevia.bestring.utilities.FCSLogger;

import java.util.Calendar;

/**
 * Implements a dialog the user can use to enter credit card data manually.
 * 
 */

public class ManualCardEntryDialog extends Dialog implements View.OnClickListener , View.OnKeyListener , TextWatcher {

	private Button okButton = null; 
	private Button cancelButton = null;
	private EditText etAdminCode = null;
	private EditText etLastName = null;
	private EditText etCardNumber = null;
	private EditText etExpiryMonth = null;
	private EditText etExpiryYear = null;
	private TextView tvLastName = null;
	private TextView tvCardNumber = null;
	private TextView tvExpiryYear = null;
	private TextView tvExpiryMonth = null;

	private Boolean inputsGood = false;
	

	private ClientProducts clientProducts = null;
	private Context context = null;
	
	private ManualCardEntryListener mceListener = null;
	
	private FCSLogger logger = null;
	
	/**
	 * The logger is fetched before the try so that the catch can log any failure in the view
	 * setup.
	 */
	public ManualCardEntryDialog(Context context) {
		super(context);
		this.logger = FCSLogger.getInstance();
		try {
			logger.method_entry_trace();
			this.context = context;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.manual_credit_entry);
			// The completion button starts in whatever state the layout gives it; only
			// afterTextChanged changes it.
			okButton = (Button)findViewById(R.id.mceCompletionButton);
			okButton.setOnClickListener(this);	
			cancelButton = (Button)findViewById(R.id.mceCancelButton);
			cancelButton.setOnClickListener(this);
			
			etLastName = (EditText)findViewById(R.id.mceLastName);
			etLastName.addTextChangedListener(this);
			
			this.etCardNumber = (EditText)findViewById(R.id.mceCardNumber);
			this.etCardNumber.addTextChangedListener(this);
			
			this.etExpiryYear = (EditText)findViewById(R.id.mceExpiryYear);
			this.etExpiryYear.addTextChangedListener(this);
			
			this.etExpiryMonth = (EditText)findViewById(R.id.mceExpiryMonth);
			this.etExpiryMonth.addTextChangedListener(this);

			this.tvCardNumber = (TextView)findViewById(R.id.mceCardNumberText);
			this.tvExpiryYear = (TextView)findViewById(R.id.mceExpireYearText);
			this.tvExpiryMonth = (TextView)findViewById(R.id.mceExpireMonthText);

			this.etLastName.setEnabled(true);
			this.etCardNumber.setEnabled(true);
			this.etExpiryYear.setEnabled(true);
			this.etExpiryMonth.setEnabled(true);
			clientProducts = ClientProducts.getInstance();
		}catch(Exception e) {
			logger.exception(null,e);
		}
	}

	
	@Override
	public void onClick(View v) {
		try {
			logger.method_entry_trace();
		    Button b = (Button)v;
		    if(b == okButton) {
		    	String name = etLastName.getText().toString();
		    	String number = etCardNumber.getText().toString();
		    	String month = etExpiryMonth.getText().toString();
		    	String year = etExpiryYear.getText().toString();
		    	// The constructor arguments are number, name, month and year, in that order.
		    	// Neither button dismisses the dialog, so closing it is left to the listener.
		    	EncryptedPaymentData epd = new EncryptedPaymentData(number, name, month, year);
		    	if(mceListener != null)
		    	    this.mceListener.mcePositiveButtonClicked(epd);
		    }else if (b == cancelButton) {
		    	if(mceListener != null)
		    	    this.mceListener.mceNegativeButtonClicked();
			}
		}catch(Exception e) {
			logger.exception(null,e);
		}
	}
	
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		// Only traces the call; returning false leaves any key to normal handling.
		boolean consumed = false;
		try {
			logger.method_entry_trace();
		}catch(Exception e) {
			logger.exception(null,e);
		}
		return consumed;
	}

	

	@Override
	public void afterTextChanged(Editable s) {
		try {
			logger.method_entry_trace();
		    // The form is complete when the name is non-empty, the card number has at least 12
		    // characters, and the month and year have exactly two characters each.
		    if(etLastName.getText().length() > 0 && etCardNumber.getText().length() >=12 && etExpiryYear.getText().length() == 2 &&  etExpiryMonth.getText().length() == 2) {
		    	Calendar cal = Calendar.getInstance();
		    	// Calendar.MONTH is zero-based, so 1 is added to compare it with an entry from 01
		    	// to 12.
		    	int month = cal.get(Calendar.MONTH) + 1;
		    	int year = cal.get(Calendar.YEAR);
		    	// A two-digit entry nn is read as year 20nn. Non-numeric text throws here; the
		    	// catch only logs it and leaves the button as it was.
		    	int etYear = Integer.valueOf(etExpiryYear.getText().toString()) + 2000;
		    	// Any later year passes, whatever the month.
		    	if(etYear > year) {
		    		this.okButton.setEnabled(true);
		    	}
		    	else if (etYear == year) {
		    		int etMonth = Integer.valueOf(etExpiryMonth.getText().toString());
		    		// In the current year a card is valid through its expiry month: with the
		    		// current month 4, "04" passes and "03" raises the alert.
		    		if(etMonth >= month) {
		    			this.okButton.setEnabled(true);
		    		}else {
			   			new AlertDialog.Builder(this.context).setTitle("CARD HAS EXPIRED")
			  					.setMessage("This Credit Card Has Expired !")
			  					.setPositiveButton(android.R.string.ok, null)
			  					.create().show();
		    		}
		    	}
		    	else {   //card has expired 
		   			// An earlier year always raises the alert, and it reappears on every further
		   			// edit while the form stays complete.
		   			new AlertDialog.Builder(this.context).setTitle("CARD HAS EXPIRED")
		  					.setMessage("This Credit Card Has Expired !")
		  					.setPositiveButton(android.R.string.ok, null)
		  					.create().show();
		    	}
		    } else {
		    	this.okButton.setEnabled(false);
		    }	
		}catch(Exception e) {
			logger.exception(null,e);
		}
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		try {
			// Required by TextWatcher; all checking happens in afterTextChanged, which sees the
			// text after the change.
			logger.method_entry_trace();

		}catch(Exception e) {
			logger.exception(null,e);
		}
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try {
			// Also only traces; validation is left to afterTextChanged.
			logger.method_entry_trace();

		}catch(Exception e) {
			logger.exception(null,e);
		}
	}
		
	/**
	 * Until this is set, onClick skips both callbacks and button presses have no effect.
	 */
	public void setManualCardEntryListener(ManualCardEntryListener listener) {
		this.mceListener = listener;
	}
	
}
