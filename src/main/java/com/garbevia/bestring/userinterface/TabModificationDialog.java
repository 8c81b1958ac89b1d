/*
 * Shows a title-less dialog for one bar tab and turns its button presses into calls on a
 * TabModificationListener set through setListener. Payment and cancel stay enabled. The
 * discount-percentage field, the remove button and the discount button start disabled.
 * afterTextChanged switches them, re-reading both text fields against the modify and remove codes
 * held by ClientProducts whenever either field changes. Without a listener, presses do nothing,
 * and each handler logs its exceptions instead of rethrowing them.
 */
package com.garbevia.bestring.userinterface;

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
import com.garbevia.bestring.datamodel.BarTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.interfaces.TabModificationListener;
import com.garbevia.bestring.utilities.FCSLogger;

public class TabModificationDialog extends Dialog implements View.OnClickListener, View.OnKeyListener,TextWatcher{

	
	private FCSLogger logger = null;
	private Context context = null;
	
	private BarTab barTab = null;
	private TextView tabDescription = null;
	
	private Button paymentButton = null;
	private Button discountButton = null;
	private Button removeButton = null;
	private Button cancelButton = null;
	
	private EditText adminCode = null;
	private EditText discountPercentage = null;
	
	private ClientProducts clientProducts = null;
	
	private TabModificationListener listener = null;
	
	/**
	 * Builds the views from R.layout.tab_modification. requestWindowFeature must run before
	 * setContentView, and every findViewById needs the content view already set. The logger is
	 * fetched first so the catch block can report a failure in any later step.
	 */
	public TabModificationDialog(Context context, BarTab barTab) {
		super(context);
		
		try{
			logger = FCSLogger.getInstance();
			
			this.context = context;
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.tab_modification);
			
			this.barTab = barTab;
			
			clientProducts = ClientProducts.getInstance();
			
			tabDescription = (TextView) findViewById(R.id.tabModDescript);
			// The header reads as the tab name, a space, the last four from the tab's payment
			// data, a comma, then the tab summary.
			tabDescription.setText(barTab.getTabName() + " " + barTab.getEncryptedPaymentData().getLastFour() + ",  " +  barTab.getTabSummary());
			
			paymentButton = (Button) findViewById(R.id.tabPaymentButton);
			paymentButton.setOnClickListener(this);
			
			discountButton = (Button) findViewById(R.id.tabDiscountButton);
			discountButton.setEnabled(false);
			discountButton.setOnClickListener(this);
			
			removeButton = (Button) findViewById(R.id.tabDeleteButton);
			removeButton.setEnabled(false);
			removeButton.setOnClickListener(this);
			
			cancelButton = (Button) findViewById(R.id.tabCancelButton);
			cancelButton.setOnClickListener(this);
			
			adminCode = (EditText) findViewById(R.id.tabCodeText);
			// Both text fields share this dialog as their watcher, so afterTextChanged runs for
			// edits in either one.
			adminCode.addTextChangedListener(this);
			
			discountPercentage = (EditText) findViewById(R.id.tabDiscountPercentageEntry);
			discountPercentage.addTextChangedListener(this);
			discountPercentage.setEnabled(false);
		}
		catch(Exception ex){
			logger.exception(null, ex);
		}
	}

	public TabModificationListener getListener() {
		return listener;
	}

	public void setListener(TabModificationListener listener) {
		this.listener = listener;
	}

	/**
	 * Dispatches by comparing the pressed view with the stored button references, so any other
	 * view is ignored. A non-Button view makes the cast throw, and the exception is logged.
	 */
	@Override
	public void onClick(View v) {
		try{
			logger.method_entry_trace();
			
			Button b = (Button) v;
			
			if(b == cancelButton){
				if(listener != null){
					listener.tabModCancelled();
				}
			}
			else if(b == paymentButton){
				if(listener != null){
					listener.gotoTabPayment();
				}
			}
			else if(b == removeButton){
				if(listener != null){
					listener.deleteTab();
				}
			}
			else if(b == discountButton){
				// Parses the percentage text as a double, so "15" gives 15.0. Empty or non-numeric
				// text throws NumberFormatException, which the catch logs, and the listener is not
				// called.
				double percentage = Double.valueOf(discountPercentage.getText().toString());
				
				if(listener != null){
					listener.discountTab(percentage);
				}
			}
		}
		catch(Exception ex){
			logger.exception(null, ex);
		}
	}

	/**
	 * Never consumes a key: it only traces and returns false, which leaves normal key handling in
	 * place.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean keyConsumed = false;
		
		try{
			logger.method_entry_trace();
		}
		catch(Exception ex){
			logger.exception(null, ex);
		}
		
		return(keyConsumed);
	} 
	
	/**
	 * Ignores the Editable argument and re-evaluates from both fields' current text. If the modify
	 * and remove codes were equal, the modify branch would win. Entering the remove code enables
	 * remove but leaves the percentage field as it was. Any other text disables both.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		
		try{
			logger.method_entry_trace();
			
			if(adminCode.getText().toString().compareTo(clientProducts.getModifyCode()) == 0){
				discountPercentage.setEnabled(true);
				removeButton.setEnabled(true);
			}
			else if(adminCode.getText().toString().compareTo(clientProducts.getRemoveCode()) == 0){
				removeButton.setEnabled(true);
			}
			else{
				discountPercentage.setEnabled(false);
				removeButton.setEnabled(false);
			}
			
			// The discount button is enabled only when the modify code is entered and the
			// percentage text is non-empty.
			if(adminCode.getText().toString().compareTo(clientProducts.getModifyCode()) == 0 && discountPercentage.getText().toString().length() > 0){
				if(discountButton.isEnabled() == false){
					discountButton.setEnabled(true);
				}
			}
			else{
				if(discountButton.isEnabled() == true){
					discountButton.setEnabled(false);
				}
			}
		}
		catch(Exception ex){
			logger.exception(null, ex);
		}
	}

	/**
	 * The pre-change and mid-change callbacks only trace; all enabling and disabling happens in
	 * afterTextChanged.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		try{
			logger.method_entry_trace();

		}
		catch(Exception ex){
			logger.exception(null, ex);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try{
			logger.method_entry_trace();
		}
		catch(Exception ex){
			logger.exception(null, ex);
		}


	}
}
