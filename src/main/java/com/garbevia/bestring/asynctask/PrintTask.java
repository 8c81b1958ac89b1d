/*
 * Prints a transaction's receipt off the UI thread through the shared BestRingPrinter instance.
 * The printer's result message is kept in a field for onPostExecute, which hands it to the
 * listener set through setPrintTaskListener.
 */
package com.garbevia.bestring.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.garbevia.bestring.datamodel.BestRingPrinter;
import com.garbevia.bestring.interfaces.PrintTaskListener;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.FCSLogger;

public class PrintTask extends AsyncTask<String, Integer, Long> {
	private FCSLogger logger = null;

	private Context context = null;

	private BestRingPrinter brp = null;

	private BestRingTransaction brt = null;

	private String printResultMessage = null;
	
	private PrintTaskListener ptl = null;

	public PrintTask(Context context, BestRingTransaction brTrans) {
		this.context = context;
		logger = FCSLogger.getInstance();
		brt = brTrans;
		brp = BestRingPrinter.getInstance();
	}
	
	public void setPrintTaskListener(PrintTaskListener ptl){
		this.ptl = ptl;
	}

	@Override
	protected Long doInBackground(String... strings) {
		// The returned Long is always 0. The outcome travels only in printResultMessage, which
		// stays null if printReceipt throws.
		Long result = new Long(0L);

		try {
			logger.method_entry_trace();
			printResultMessage = brp.printReceipt(brt);
		} catch (Exception e) {
			logger.exception(null, e);
		}

		return result;
	}

	@Override
	protected void onPostExecute(Long result) {
		try {
			logger.method_entry_trace();

			// If no listener was set, the exception thrown here is caught and logged, and nothing
			// else happens.
			ptl.postPrinting(printResultMessage);
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}
}
