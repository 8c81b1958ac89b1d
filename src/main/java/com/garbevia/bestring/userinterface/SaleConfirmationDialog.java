/*
 * Asks how a completed sale's receipt is delivered (none, printed or emailed) through a radio
 * group, an email field and OK and Cancel buttons. Choosing email enables the field and disables
 * OK until afterTextChanged sees a valid address; any other choice disables the field again. OK
 * reports the choice to the listener as a print flag plus an optional address, and Cancel disables
 * the field and notifies the listener. emailEntered is the flag shared between text validation and
 * the OK handler.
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
import com.garbevia.bestring.interfaces.SaleConfirmationDialogListener;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;

public class SaleConfirmationDialog
   extends Dialog 
      implements View.OnClickListener, View.OnKeyListener, RadioGroup.OnCheckedChangeListener, TextWatcher
{
   /**
    * Set only after the current text has passed isValidEmailAddress; the email branch of OK
    * requires it.
    */
   private boolean emailEntered = false;
   private RadioGroup receiptGroup = null;
   private RadioButton printerRB = null;
   private Button okButton = null;
   private Button cancelButton = null;
   private TextView emailAddrLabel = null;
   private EditText emailAddrText = null;
   private ReceiptPrinter printer = null;
   /**
    * Kept for colour resource lookups and the error alert.
    */
   private Context context = null;
   private SaleConfirmationDialogListener scdListener = null;
   private FCSLogger logger = null;

   public SaleConfirmationDialog(Context context)
   {
      super(context);
      logger = FCSLogger.getInstance();
      try
      {
         this.context = context;
         // Window features must be requested before content is set, so this has to come before
         // setContentView.
         this.requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.credit_completion_confirmation);
         receiptGroup = (RadioGroup)findViewById(R.id.creditConfirmRG);
         receiptGroup.setOnCheckedChangeListener(this);
         printerRB = (RadioButton)findViewById(R.id.printRB);
         if(printer.getIpAddress() == null)
         {
            //If printer is not installed, hide the radio button
            printerRB.setVisibility(View.INVISIBLE);
         }
         okButton = (Button)findViewById(R.id.creditCompletionButton);
         okButton.setOnClickListener(this);
         cancelButton = (Button)findViewById(R.id.creditCancelButton);
         cancelButton.setOnClickListener(this);
         emailAddrLabel = (TextView)findViewById(R.id.emailAddr);
         emailAddrText = (EditText)findViewById(R.id.emailAddrText);
         // The field starts disabled and with no keyboard input type until the email option is
         // chosen.
         emailAddrText.setEnabled(false);
         emailAddrText.setInputType(InputType.TYPE_NULL);
         emailAddrText.addTextChangedListener(this);
      }
      catch(Exception e)
      {
         logger.exception(null, e);
      }
   }

   @Override
   public void onClick(View v) 
   {
      try
      {
         logger.method_entry_trace();
         Button b = (Button)v;
         if(b == okButton)
         {
            // Maps the checked option to listener arguments: no receipt gives (false, null), print
            // gives (true, null) and email gives (false, address). If no branch matches, e.g.
            // nothing checked or email chosen without a valid address, OK does nothing.
            if(receiptGroup.getCheckedRadioButtonId() == R.id.noReceiptRB)
            {
               if(scdListener != null)
               {
                  scdListener.scdPositiveButtonClicked(false, null);
               }
            }
            else if(receiptGroup.getCheckedRadioButtonId() == R.id.printRB)
            {
               if(scdListener != null)
               {
                  scdListener.scdPositiveButtonClicked(true, null);
               }
            }
            else if(receiptGroup.getCheckedRadioButtonId() == R.id.emailRB && emailEntered)
            {
               if(scdListener != null)
               {
                  scdListener.scdPositiveButtonClicked(false, emailAddrText.getText().toString());
               }
               else
               {
                  GeneralUtilities.showOKAlert(context, "INVALID EMAIL ADDRESS", "EMAIL ADDRESS ERROR");
               }
            }
         }
         else if(b == cancelButton)
         {
            // Puts the field back in its starting disabled state before the listener is told.
            emailAddrText.setEnabled(false);
            emailAddrText.setInputType(InputType.TYPE_NULL);
            if(scdListener != null)
            {
               scdListener.scdNegativeButtonClicked();
            }
         }
      }
      catch(Exception e)
      {
         logger.exception(null, e);
      }
   }

   @Override
   public void onCheckedChanged(RadioGroup group, int checkedId) 
   {
      try
      {
         logger.method_entry_trace();
         // OK is disabled here and turns back on only when afterTextChanged accepts the typed
         // address.
         if(checkedId == R.id.emailRB)
         {
            emailAddrLabel.setTextColor(this.context.getResources().getColor(R.color.Black));
            emailAddrText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailAddrText.setEnabled(true);
            emailAddrText.requestFocus();
            okButton.setEnabled(false);
         }
         else
         {
            // The label takes the CCC colour resource while the field is disabled.
            emailAddrLabel.setTextColor(this.context.getResources().getColor(R.color.CCC));
            emailAddrText.setEnabled(false);
            emailAddrText.setInputType(InputType.TYPE_NULL);
         }
      }
      catch(Exception e)
      {
         logger.exception(null, e);
      }
   }

   @Override
   public boolean onKey(View v, int keyCode, KeyEvent event) {
      // Sets emailEntered on valid text but never clears it or changes OK's state; it returns
      // false, so the key still reaches the view.
      boolean consumed = false;
      logger.method_entry_trace();
      String emailAddrString = emailAddrText.getText().toString();
      if(emailAddrString != null && emailAddrString.length() > 0)
      {
         if(GeneralUtilities.isValidEmailAddress(emailAddrString))
         {
            emailEntered = true;
         }
      }
      return consumed;
   }

   @Override
   public void afterTextChanged(Editable s) 
   {
      try
      {
         logger.method_entry_trace();
         String emailAddrString = emailAddrText.getText().toString();
         // Empty text leaves both emailEntered and OK as they were, so deleting every character
         // after a valid address keeps OK enabled.
         if(emailAddrString != null && emailAddrString.length() > 0)
         {
            if(GeneralUtilities.isValidEmailAddress(emailAddrString))
            {
               emailEntered = true;
               okButton.setEnabled(true);
            }
            else
            {
               emailEntered = false;
               okButton.setEnabled(false);
            }
         }
      }
      catch(Exception e)
      {
         logger.exception(null, e);
      }
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after)
   {
      try
      {
         logger.method_entry_trace();
      }
      catch(Exception e)
      {
         logger.exception(null, e);
      }
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
      try
      {
         logger.method_entry_trace();
      }
      catch(Exception e)
      {
         logger.exception(null, e);
      }
   }

   public void setSaleConfirmationDialogListener(SaleConfirmationDialogListener listener)
   {
      scdListener = listener;
   }
}
