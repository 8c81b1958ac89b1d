/*
 * Shows a title-less dialog with two labelled text fields and OK and Cancel buttons, and hands
 * both strings to a DuelFieldEntryDialogListener when OK is pressed. The constructor inflates the
 * layout, routes both buttons to onClick and both fields to onKey, and starts with OK disabled.
 * Each key event on either field re-evaluates OK: both fields must be non-empty and, when
 * setAdminCodeField has named a field, that field must equal the modify or remove code held by
 * ClientProducts. setAdminCodeField is best called before typing starts, because its rule is only
 * applied at the next key event.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.interfaces.DuelFieldEntryDialogListener;
import com.garbevia.bestring.utilities.FCSLogger;

/**
 * Implements a dialog the user can use to enter two string values.
 * 
 */

public class DuelFieldEntryDialog extends Dialog implements View.OnClickListener , View.OnKeyListener{

	/**
	 * Every method traces entry through this shared logger and logs caught exceptions instead of
	 * letting them propagate.
	 */
	private FCSLogger logger = null;
	
	private String dialogTitle = null;
	private String dialogField1Label = null;
	private String dialogField2Label = null;
	private Button okButton = null; 
	private Button cancelButton = null;
	private TextView titleLabel = null;
	private TextView fieldLabel1 = null;
	private TextView fieldLabel2 = null;
	private EditText fieldEntry1 = null;
	private EditText fieldEntry2 = null;
	
	private int adminEntry = 0;  //0 no admin verification required.
                             //1 Enetry 1 must be an admin code.
                             //2 Enetry 2 must be an admin code.
	
	private Boolean removeCode = false;

	private ClientProducts clientProducts = null;
	private Context context = null;
	
	private DuelFieldEntryDialogListener listener = null;
	
	/**
	 * The window title is suppressed before setContentView because Android requires window
	 * features to be requested before content is set. Any failure during view lookup is logged and
	 * leaves the dialog partly wired.
	 */
	public DuelFieldEntryDialog(Context context, String title, String fieldName1, String fieldName2) {
		super(context);
		try {
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();
			dialogTitle = title;
			dialogField1Label = fieldName1;
			dialogField2Label = fieldName2;
			clientProducts = ClientProducts.getInstance();
			this.context = context;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.duel_field_entry);
			okButton = (Button)findViewById(R.id.duelFieldOKButton);
			okButton.setOnClickListener(this);
			// Only onKey ever enables OK, so nothing can be confirmed until both fields hold text.
			okButton.setEnabled(false);
			cancelButton = (Button)findViewById(R.id.duelFieldCancelButton);
			cancelButton.setOnClickListener(this);
			titleLabel = (TextView)findViewById(R.id.duelFieldDescript);
			fieldLabel1 = (TextView)findViewById(R.id.duelFieldLabel1);
			fieldLabel2 = (TextView)findViewById(R.id.duelFieldLabel2);
			fieldEntry1 = (EditText)findViewById(R.id.duelFieldEntry1);
			fieldEntry2 = (EditText)findViewById(R.id.duelFieldEntry2);
			// Key listeners rather than text watchers drive validation, so the OK state changes
			// only on key events in either field.
			fieldEntry1.setOnKeyListener(this);
			fieldEntry2.setOnKeyListener(this);
			titleLabel.setText(dialogTitle);
			fieldLabel1.setText(dialogField1Label);
			fieldLabel2.setText(dialogField2Label);
		}catch(Exception e) {
			logger.exception(null,e);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			logger.method_entry_trace();
		    // Only the two buttons register this listener, so the cast holds, and identity
		    // comparison picks the callback.
		    Button b = (Button)v;
		    if(b == okButton) {
		    	// Text is read at click time, including any admin code field. The dialog does not
		    	// dismiss itself here, so closing it is left to the listener.
		    	String dialogEntry1 = fieldEntry1.getText().toString();
		    	String dialogEntry2 = fieldEntry2.getText().toString();
		    	listener.dfedPositiveButtonClicked(dialogEntry1,dialogEntry2);
		    }else if (b == cancelButton) {
		    	listener.dfedNegativeButtonClicked();
			}
		}catch(Exception e) {
			logger.exception(null,e);
		}
	}
	
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		// Always false, so the key event still reaches the EditText and is handled normally.
		boolean consumed = false;
		try {
			logger.method_entry_trace();
			// Both fields must be non-empty before any admin check; for example, with adminEntry 0
			// and entries "a" and "b", OK is enabled.
			if(fieldEntry1.getText().toString().length()>0 && fieldEntry2.getText().toString().length()>0) {
				if(adminEntry > 0) {
					//OK button status based upon admin code entry.
					EditText codeEntry = null;
					if(adminEntry  == 1)
						codeEntry = fieldEntry1;
					if(adminEntry  == 2)
						codeEntry = fieldEntry2;
					// removeCode, set by setAdminCodeField, picks which ClientProducts code must
					// match; compareTo returning 0 means the strings are identical.
					if(!removeCode) {
						if( codeEntry.getText().toString().compareTo(clientProducts.getModifyCode())==0){
							okButton.setEnabled(true);
						}else {
							okButton.setEnabled(false);
						}
					}else {
						if( codeEntry.getText().toString().compareTo(clientProducts.getRemoveCode())==0){
							okButton.setEnabled(true);
						}else {
							okButton.setEnabled(false);
						}
					}
				}else {
					//no admin code will be entered, ok button always enabled.
					okButton.setEnabled(true);	
				}
			}else {
				// Clearing either field disables OK, even if the admin code matched earlier.
				okButton.setEnabled(false);	
			}
		}catch(Exception e) {
			logger.exception(null,e);
		}
		
		return consumed;
	}
	
	
	/*
	 * Set the listener to receive dialog callbacks.
	 */
	public void setListener(DuelFieldEntryDialogListener dfedListener) {
		// The listener hears nothing while the user types, only a callback when a button is
		// pressed.
		listener = dfedListener;
	}
	
	/**
	 * entryNum 1 or 2 marks that field as the admin code field and switches it to numeric password
	 * input, so typed digits are hidden. 0 turns the check off but leaves any earlier input type
	 * change in place. remove selects the remove code instead of the modify code.
	 */
	public void setAdminCodeField(int entryNum,Boolean remove) {
	
		try {
			logger.method_entry_trace();
			adminEntry = entryNum;
			removeCode = remove;
			if(adminEntry > 0) {
				if(adminEntry == 1)
					fieldEntry1.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD|InputType.TYPE_CLASS_NUMBER);
				if(adminEntry == 2)
					fieldEntry2.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD|InputType.TYPE_CLASS_NUMBER);
			}
		}catch(Exception e) {
			logger.exception(null,e);
		}
		
	}
	
}
