/*
 * Shows a title-less dialog, 700 by 500 pixels, with the sale's grand total in the default
 * locale's currency format, and keeps the back key from closing it.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.utilities.FCSLogger;

import java.text.NumberFormat;

public class RFIDPaymentCompleteDialog  
   extends Dialog
{
   TextView grandTotalTV = null;
   /**
    * Currency format of the default locale, e.g. 12.5 becomes "$12.50" under a US locale.
    */
   NumberFormat dollarFormatter = NumberFormat.getCurrencyInstance();
   FCSLogger logger = null; 

   public RFIDPaymentCompleteDialog(Context context, double grandTotal)
   {
      super(context);
      try
      {
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         logger = FCSLogger.getInstance();
         setContentView(R.layout.dialog_rfid_complete);
         getWindow().setLayout(700, 500);
         grandTotalTV = (TextView)findViewById(R.id.paymentCompleteGrandTotal);
         grandTotalTV.setText("GRAND TOTAL: "+dollarFormatter.format(grandTotal));
      }
      catch(Exception e)
      {
         logger.exception(null, e);
      }
   }

   /**
    * Not calling super keeps the back key from dismissing the dialog; the only effect is a trace
    * log entry.
    */
   @Override
   public void onBackPressed()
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
}
