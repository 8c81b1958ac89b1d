/*
 * Shows a title-less progress layout whose only control is a cancel button, and forwards a click
 * on it to the registered listener along with the dialog itself so the caller can react and
 * dismiss it. If building the view fails, the error is logged and an ExceptionReport is sent with
 * placeholder values in any fields it left empty.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ExceptionReport;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;
import com.garbevia.bestring.utilities.FCSLogger;

public class ProgressIndicatorDialog 
   extends Dialog 
   implements View.OnClickListener
{
   private FCSLogger logger = null;
   private Button cancelButton = null;
   private ProgressIndicatorDialogListener spdListener = null;

   public ProgressIndicatorDialog(Context context)
   {
      super(context);
      try
      {
         logger = FCSLogger.getInstance();
         logger.method_entry_trace();
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.progress_dialog);
         cancelButton = (Button)findViewById(R.id.progressIndicatorCancelButton);
         cancelButton.setOnClickListener(this);
      }
      catch(Exception e)
      {
         // Before sending, any report field left null is defaulted: the table to this class's
         // name, the clerk code to "00000" and the client code to "0000".
         logger.exception(null, e);
         ExceptionReport er = new ExceptionReport(e, context);
         if(er.getClientTable() == null)
         {
            er.setClientTable(getClass().getName());
         }
         if(er.getClerkCode() == null)
         {
            er.setClerkCode("00000");
         }
         if(er.getClientCode() == null)
         {
            er.setClientCode("0000");
         }
         er.sendReport();
      }
   }

   @Override
   public void onClick(View v) 
   {
      try
      {
         logger.method_entry_trace();
         Button b = (Button)v;
         if(b == cancelButton)
         {
            // With no listener set, cancel does nothing and the dialog stays open.
            if(spdListener != null)
            {
               spdListener.pidCancelButtonClicked(this);
            }
         }
      }
      catch(Exception e)
      {
         logger.exception(null, e);
      }
   }

   public void setProgressIndicatorDialogListener(ProgressIndicatorDialogListener listener)
   {
      this.spdListener = listener;
   }
}
