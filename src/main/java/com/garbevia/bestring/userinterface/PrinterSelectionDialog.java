/*
 * Lists the receipt printers passed in and reports the one the user taps to a
 * StarPrinterSelectionDialogListener, closing itself first. The constructor puts the given list
 * into a PrinterListItemAdapter, and onItemClick looks up the tapped position in that same list
 * instance. A null list leaves the view without an adapter, so no rows can be tapped. A touch
 * outside the dialog cancels it without any callback.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.PrinterListItemAdapter;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.interfaces.StarPrinterSelectionDialogListener;
import com.garbevia.bestring.utilities.FCSLogger;

import java.util.ArrayList;

/**
 * Implements a dialog for selecting the printer to configure.
 * 
 */

public class PrinterSelectionDialog extends Dialog implements android.widget.AdapterView.OnItemClickListener{
	
	private FCSLogger logger = null;
	private Context context = null;
	
	private ListView printerList = null;
	
	/**
	 * This is the same list instance given to the adapter; onItemClick indexes it by the tapped
	 * position.
	 */
	private ArrayList<ReceiptPrinter> receiptPrinterList = null;
	
	private StarPrinterSelectionDialogListener listener = null;
	
	public PrinterSelectionDialog(Context context, ArrayList<ReceiptPrinter> rpl) {
		super(context);
		try { 
		    this.logger = FCSLogger.getInstance();
		    this.logger.method_entry_trace();
		    this.context = context;
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.printer_selection);
	        // A touch outside cancels the dialog, and no listener method is called.
	        setCanceledOnTouchOutside(true);
		    printerList = (ListView)findViewById(R.id.AvailablePrinterList);
		    printerList.setOnItemClickListener(this);
		    this.receiptPrinterList = rpl;  //Local list.
		    if(rpl != null) {
		        PrinterListItemAdapter adapter = new PrinterListItemAdapter(context,R.layout.available_printers_listitem,rpl);
	            printerList.setAdapter(adapter);
		    }
		}catch(Exception e) {
			logger.exception(null,e);	
		}
	}

	/**
	 * Set the listener to receive dialog callbacks
	 */
	public void setListener(StarPrinterSelectionDialogListener listener) {
		// Must be set before the user taps a row, or the selection is not delivered.
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			logger.method_entry_trace();
            // The address text is read only for the debug log; the printer itself comes from the
            // list by position.
            TextView address = (TextView)view.findViewById(R.id.printerAddress);
            TextView view1 = (TextView)view.findViewById(R.id.printerStatus);
            logger.debug(null,"Selected Printer :" + address.getText());
            ReceiptPrinter printer = receiptPrinterList.get(position);
            // The dialog closes before the callback, so it stays closed even if the callback
            // fails, because the exception is only logged.
            dismiss();
            listener.printerSelectionComplete(printer);
		}catch(Exception e) {
			logger.exception(null,e);
		}
	}
	
	
}
