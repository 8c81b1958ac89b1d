/*
 * Collects a name and a price for a custom product and hands them, with the item type and tax
 * given at construction, to a listener. OK is enabled only while both fields are non-empty,
 * checked both on text changes and on key events from either field. OK parses the price as a
 * double before calling the listener. setListener must be called before any button is clicked, or
 * the failed call is only logged.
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

import com.garbevia.bestring.R;
import com.garbevia.bestring.interfaces.CustomProductDetailsDialogListener;
import com.garbevia.bestring.utilities.FCSLogger;

public class CustomProductDetailsDialog extends Dialog implements View.OnClickListener, View.OnKeyListener, TextWatcher {
	private FCSLogger logger = null;
	private EditText productItemNameField = null;
	private EditText productItemPriceField = null;
	private Button okButton = null;
	private Button cancelButton = null;
	private Context context = null;
	private CustomProductDetailsDialogListener listener = null;
	private String itemType = null;
	/**
	 * Category tax passed through unchanged to the listener with the entered values.
	 */
	private double tax = 0;
	
	public CustomProductDetailsDialog(Context context, String itemType, double catTax) {
		super(context);
		
		try {
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();
			
			this.context = context;
			this.itemType = itemType;
			this.tax = catTax;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.custom_product_button_details);
			
			productItemNameField = (EditText) findViewById(R.id.customProductDescriptValue);
			// Both fields share the same key and text listeners, so editing either one rechecks
			// whether OK is allowed.
			productItemNameField.setOnKeyListener(this);
			productItemNameField.addTextChangedListener(this);
			
			productItemPriceField = (EditText) findViewById(R.id.customProductPriceValue);
			productItemPriceField.setOnKeyListener(this);
			productItemPriceField.addTextChangedListener(this);
			
			okButton = (Button) findViewById(R.id.singleFieldOKButton);
			okButton.setOnClickListener(this);
			// OK starts disabled because both fields start empty.
			okButton.setEnabled(false);
			
			cancelButton = (Button) findViewById(R.id.singleFieldCancelButton);
			cancelButton.setOnClickListener(this);
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			logger.method_entry_trace();
			
			Button b = (Button) v;
			
			if(b==okButton) {
				String productName = productItemNameField.getText().toString();
				// Text such as "abc" or "1.2.3" passes the non-empty check but throws here; the
				// catch only logs it, so the listener is not called and the dialog stays open.
				double productPrice = Double.valueOf(productItemPriceField.getText().toString());
				listener.cpddPositiveButtonClicked(productName, productPrice, itemType, tax);
			} else if (b==cancelButton) {
				listener.cpddNegativeButtonClicked();
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		try {
			logger.method_entry_trace();
			
			// Only checks that each field has text, not that the price is a number.
			if(productItemNameField.getText().toString().length()>0 && productItemPriceField.getText().toString().length()>0)
				okButton.setEnabled(true);
			else
				okButton.setEnabled(false);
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
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean consumed = false;
		try {
			logger.method_entry_trace();
			// Same check as afterTextChanged, repeated for key events.
			if(productItemNameField.getText().toString().length()>0 && productItemPriceField.getText().toString().length()>0)
				okButton.setEnabled(true);
			else
				okButton.setEnabled(false);
		} catch (Exception e) {
			logger.exception(null, e);
		}
		// Always false, so the key still reaches the field.
		return consumed;
		
	}
	
	public void setListener(CustomProductDetailsDialogListener listener) {
		this.listener = listener;
	}
}
