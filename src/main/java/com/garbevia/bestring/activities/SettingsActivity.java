/*
 * Shows the saved receipt printer and lets the user search the network for printers and pick one
 * to save. A click on the search button opens a progress dialog and starts a
 * SearchStarPrintersTask with this activity as its listener. The task reports to
 * searchPrintersComplete, which shows either a "none found" alert or a PrinterSelectionDialog. A
 * choice there arrives in printerSelectionComplete, which saves the printer and fills the name,
 * status and address fields. The pid and searchPrintersTask fields link the click handler to these
 * callbacks and to cancelling from the progress dialog.
 */
package com.garbevia.bestring.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.asynctask.SearchStarPrintersTask;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.interfaces.CheckStarPrinterStatusListener;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;
import com.garbevia.bestring.interfaces.SearchStarPrintersTaskListener;
import com.garbevia.bestring.interfaces.StarPrinterSelectionDialogListener;
import com.garbevia.bestring.userinterface.PrinterSelectionDialog;
import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;

import java.util.ArrayList;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, SearchStarPrintersTaskListener,
                                                                  StarPrinterSelectionDialogListener, CheckStarPrinterStatusListener, 
                                                                  ProgressIndicatorDialogListener {
	
	private FCSLogger               logger                  = null;
	private Button                  searchPrinterButton     = null;
	private TextView                printerName             = null;
	private TextView                printerIPAddress        = null;
	private TextView                printerStatus           = null;
	private String                  updatedPrinterStatus    = null;
	/**
	 * The progress dialog from the latest search click, kept so that searchPrintersComplete or the
	 * dialog's cancel button can dismiss it.
	 */
	private ProgressIndicatorDialog pid                     = null;
	private GridLayout              printerInfoGL           = null;
	/**
	 * The running search, kept so that pidCancelButtonClicked can cancel it.
	 */
	private SearchStarPrintersTask  searchPrintersTask      = null;
	private PrinterSelectionDialog  printerSelectionDialog  = null;
	private Button                  menuButton              = null;
	
	
	@Override
	protected int getLayoutId() {
		return R.layout.settings;
	}

	@Override
	protected int getActionBarMenuId() {
		return R.menu.app_bar_settings;
	}

	/**
	 * BaseActivity.onCreate calls this once it has set the layout and the toolbar.
	 */
	@Override
	protected void buildScreen() {
		try {
		    // The logger is set before any view lookup because this catch block and every later
		    // handler call it without a null check.
		    logger = FCSLogger.getInstance();
		    logger.method_entry_trace();
		    screenTitle.setText(R.string.action_settings);
	 	    printerInfoGL = (GridLayout) findViewById(R.id.printerInfoGL); 
	 	    searchPrinterButton = (Button) findViewById(R.id.searchPrintersButton);
	 	    searchPrinterButton.setOnClickListener(this);
	 	    printerName = (TextView) findViewById(R.id.printerNameValue);
	 	    printerIPAddress = (TextView) findViewById(R.id.printerIPAddressValue);
	 	    printerStatus = (TextView) findViewById(R.id.printerStatusValue);
	 	    menuButton = (Button) findViewById(R.id.menuButton);
	 	    menuButton.setOnClickListener(this);
	 	 	// When this returns null, the info grid keeps its layout visibility and the name and
	 	 	// address fields stay unset.
	 	 	ReceiptPrinter printer = StarPrinterUtilities.getPrinterInfo(this);
		 	if(printer != null) {
		 	  // The grid is only revealed when a saved printer exists; the status field is not
		 	  // filled here, only after a new selection or status check.
		 	  if(printerInfoGL.getVisibility() == View.INVISIBLE) {
		 	     printerInfoGL.setVisibility(View.VISIBLE);
		 	  }
		 	  if(printerIPAddress != null) {
		 		 printerIPAddress.setText(printer.getIpAddress());
		 	  }
		 	  if(printerName != null) {
		 		  printerName.setText(printer.getPrinterName());
		 	  }
		 	}
		 } catch(Exception e) {
			logger.exception(null, e);
		 }
	}
	
	public void onClick(View v) {
		logger.method_entry_trace();
		try {
		   // Both buttons share this listener, so the clicked view's id picks the action.
		   if(v.getId() == searchPrinterButton.getId()) {
		      pid = new ProgressIndicatorDialog(this);
		   	  TextView tv = (TextView)pid.findViewById(R.id.progressIndicatorDescript);
		   	  tv.setText("Searching Printers");
		   	  pid.setProgressIndicatorDialogListener(this);
		   	  pid.show();
		   	  // A new task is built on every click because an AsyncTask instance can only be
		   	  // executed once.
		   	  searchPrintersTask = new SearchStarPrintersTask(this);
		      searchPrintersTask.setListener(this);
		      searchPrintersTask.execute("TCP:");
		   } else if(v.getId() == menuButton.getId()) {
		      // With FLAG_ACTIVITY_REORDER_TO_FRONT, an existing ProductMenuActivity in the task
		      // is brought forward instead of a second one being created.
		      this.finish();	
		      Intent i = new Intent(this, ProductMenuActivity.class);   
		      i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
		      startActivity(i);
		   } 
		} catch(Exception e) {
			logger.exception(null, e);
		}
    }
    
    public void searchPrintersComplete(ArrayList<ReceiptPrinter> printers) {
    	logger.method_entry_trace();
    	try {
    	   // pid can be null only if no search dialog was ever created.
    	   if(pid != null) pid.dismiss();
    	   // An empty result shows a simple alert whose OK button just closes it; a non-empty list
    	   // goes to the selection dialog.
    	   if(printers.size() == 0) {
    		  AlertDialog.Builder noPrinterDialog = new AlertDialog.Builder(this);
  	      noPrinterDialog.setMessage("No Printers Were Found Online");
  	      noPrinterDialog.setTitle("NO PRINTERS");
  	      noPrinterDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
  	         public void onClick(DialogInterface dialog, int which) {
  	            dialog.dismiss();
  	         }
  	      });
  	      noPrinterDialog.show();
    	   } else {
    	      // setListener routes the user's choice back to printerSelectionComplete.
    	      printerSelectionDialog = new PrinterSelectionDialog(this, printers);
    	      printerSelectionDialog.setListener(this);
    	      printerSelectionDialog.show();
    	   }
    	} catch(Exception e) {
    		logger.exception(null, e);
    	}
    }
    
    /**
     * The back button is disabled on this screen.
     */
    @Override
    public void onBackPressed() {
    	// No call to super, so back does nothing beyond tracing; the menu button is the way off
    	// this screen.
    	try {
    	   logger.method_entry_trace();
    	} catch(Exception e) {
    		logger.exception(null, e);
    	}
    }

    public void printerSelectionComplete(ReceiptPrinter printer) {
    	logger.method_entry_trace();
    	try {
    	   // The printer is saved before the views are updated, so buildScreen shows it on the
    	   // next visit even if a view update fails.
    	   StarPrinterUtilities.savePrinterInfo(this, printer);
    	   if(printerName != null) {
    		  printerName.setText(printer.getPrinterName());
    	   }
    	   if(printerStatus != null) {
    		  printerStatus.setText(printer.getPrinterStatus());
    	   }
    	   if(printerIPAddress != null) {
    		  printerIPAddress.setText(printer.getIpAddress());
    	   }
    	} catch(Exception e) {
    		logger.exception(null, e);
    	}
    }

    public void checkStatusComplete(String status) {
    	logger.method_entry_trace();
    	updatedPrinterStatus = status;
    	if(printerStatus != null) {
    	   printerStatus.setText(status);
    	}
    }

	public void pidCancelButtonClicked(ProgressIndicatorDialog pid) {
	  logger.method_entry_trace();
	  // this.pid is the field; the parameter of the same name is the dialog that fired the event.
	  if(this.pid != null) this.pid.dismiss();
	  // cancel(true) also allows the task's running thread to be interrupted.
	  if(searchPrintersTask != null) searchPrintersTask.cancel(true);
	}

}
