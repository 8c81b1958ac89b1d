/*
 * Generic one-field prompt whose title and label come from the caller; OK stays disabled until the
 * entry is acceptable and then passes the text to the listener. In admin mode, set through
 * setAdminCodeField, the entry is a numeric password that must equal the ClientProducts modify
 * code, or the remove code when the remove flag is set; otherwise any non-empty text is accepted.
 * The same check runs in onKey and afterTextChanged, so OK follows both key events and other text
 * changes. setListener must be called before either button is clicked.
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
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;
import com.garbevia.bestring.utilities.FCSLogger;

public class SingleFieldEntryDialog 
   extends Dialog 
   implements View.OnClickListener, View.OnKeyListener, TextWatcher
{
   private FCSLogger logger = null;
   private String dialogTitle = null;
   private String dialogField = null;
   private Button okButton = null;
   private Button cancelButton = null;
   private TextView titleLabel = null;
   private TextView fieldLabel = null;
   private EditText fieldEntry = null;
   /**
    * Both flags are unboxed in the checks, so a null passed to setAdminCodeField leads to an
    * exception there, which the surrounding catch logs.
    */
   private Boolean adminCode = false;
   private Boolean removeCode = false;
   /**
    * Singleton that supplies the modify and remove codes the entry is compared against.
    */
   private ClientProducts clientProducts = null;
   private Context context = null;

   private SingleFieldEntryDialogListener listener = null;

   public SingleFieldEntryDialog(Context context, String title, String fieldName)
   {
      super(context);
      try
      {
         logger = FCSLogger.getInstance();
         logger.method_entry_trace();
         dialogTitle = title;
         dialogField = fieldName;
         clientProducts = ClientProducts.getInstance();
         this.context = context;
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.single_field_entry);
         okButton = (Button)findViewById(R.id.singleFieldOKButton);
         okButton.setOnClickListener(this);
         // Starts disabled because the field starts empty.
         okButton.setEnabled(false);
         cancelButton = (Button)findViewById(R.id.singleFieldCancelButton);
         cancelButton.setOnClickListener(this);
         titleLabel = (TextView)findViewById(R.id.singleFieldDescript);
         fieldLabel = (TextView)findViewById(R.id.singleFieldLabel);
         fieldEntry = (EditText)findViewById(R.id.singleFieldEntry);
         // The key and text listeners both run the same validation.
         fieldEntry.setOnKeyListener(this);
         fieldEntry.addTextChangedListener(this);
         titleLabel.setText(dialogTitle);
         fieldLabel.setText(dialogField);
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
            String dialogEntry = fieldEntry.getText().toString();
            // There is no null check, so with no listener set the exception is caught and logged
            // and the click has no effect.
            listener.sfedPositiveButtonClicked(dialogEntry, this);
         }
         else if(b == cancelButton)
         {
            listener.sfedNegativeButtonClicked(this);
         }
      }
      catch (Exception e)
      {
         logger.exception(null, e);
      }
   }

   @Override
   public boolean onKey(View v, int keyCode, KeyEvent event) 
   {
      boolean consumed = false;

      try
      {
         logger.method_entry_trace();
         // Empty text disables OK; in non-admin mode any text enables it; in admin mode it is
         // enabled only on an exact match with the modify code (remove false) or the remove code
         // (remove true). With a remove code of "4321", typing "432" keeps OK off and "4321" turns
         // it on.
         if(fieldEntry.getText().toString().length() > 0)
         {
            if(adminCode)
            {
               if(!removeCode) //Modify button
               {
                  // compareTo equal to 0 means exact, case-sensitive equality; a null code from
                  // ClientProducts throws here, and the exception is logged.
                  if((fieldEntry.getText().toString().compareTo(clientProducts.getModifyCode()) == 0))
                  {
                     //Enable OK button
                     okButton.setEnabled(true);
                  }
                  else
                  {
                     okButton.setEnabled(false);
                  }
               }
               else
               {
                  if((fieldEntry.getText().toString().compareTo(clientProducts.getRemoveCode())) == 0)
                  {
                     //Enable OK button
                     okButton.setEnabled(true);
                  }
                  else
                  {
                     okButton.setEnabled(false);
                  }
               }
            }
            else //Not admin code
            {
               okButton.setEnabled(true);
            }
         }
         else
         {
            okButton.setEnabled(false);
         }
      }
      catch(Exception e)
      {
         logger.exception(null, e);
      }
      // Returns false, so the key is still delivered to the EditText.
      return consumed;
   }

   public void setListener(SingleFieldEntryDialogListener sfedListener)
   {
      this.listener = sfedListener;
   }

   /**
    * Changes only the flags and the input type; OK is re-evaluated on the next key or text change,
    * not here.
    */
   public void setAdminCodeField(Boolean admin, Boolean remove)
   {
      try
      {
         logger.method_entry_trace();
         adminCode = admin;
         removeCode = remove;
         if(adminCode)
         {
            fieldEntry.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
         }
         else
         {
            fieldEntry.setInputType(InputType.TYPE_CLASS_TEXT);
         }
      }
      catch(Exception e)
      {
         logger.exception(null, e);
      }
   }

   /**
    * Replaces whatever input type setAdminCodeField set, so the later of the two calls wins.
    */
   public void setFieldEntryType(int type)
   {
      fieldEntry.setInputType(type);
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count)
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
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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
   public void afterTextChanged(Editable s) {
      try
      {
         logger.method_entry_trace();
         // Same decision table as onKey, run after every text change.
         if(fieldEntry.getText().toString().length() > 0)
         {
            if(adminCode)
            {
               if(!removeCode) //Modify button
               {
                  if((fieldEntry.getText().toString().compareTo(clientProducts.getModifyCode()) == 0))
                  {
                     //Enable OK button
                     okButton.setEnabled(true);
                  }
                  else
                  {
                     okButton.setEnabled(false);
                  }
               }
               else
               {
                  if((fieldEntry.getText().toString().compareTo(clientProducts.getRemoveCode())) == 0)
                  {
                     //Enable OK button
                     okButton.setEnabled(true);
                  }
                  else
                  {
                     okButton.setEnabled(false);
                  }
               }
            }
            else //Not admin code
            {
               okButton.setEnabled(true);
            }
         }
         else
         {
            okButton.setEnabled(false);
         }
      }
      catch(Exception e)
      {
         logger.exception(null, e);
      }
   }

   /**
    * The width applies only to the entry field, not to the dialog.
    */
   public void setWidth(int width)
   {
      fieldEntry.setWidth(width);
   }
}
