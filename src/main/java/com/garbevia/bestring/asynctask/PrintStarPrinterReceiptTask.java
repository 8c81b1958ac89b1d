/*
 * Runs a Star receipt print on a background thread and reports a text status to a listener on the
 * UI thread. The constructor captures the printer IP, two lists of print data and an optional
 * image. doInBackground passes them to StarPrinterUtilities.PrintReceipt, and onPostExecute gives
 * the status to the listener, which setListener must supply before execute.
 */
package com.garbevia.bestring.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;

import java.util.ArrayList;

public class PrintStarPrinterReceiptTask extends AsyncTask<String, Integer, String> {
	private Context context = null;

	private String commandType = "Line";

	private String printerIPAddress = null;

	private ArrayList<String> printDataCopy1 = null;
	private ArrayList<String> printDataCopy2 = null;

	private Bitmap image = null;

	private PrintStarPrinterReceiptTaskListener listener = null;

	private FCSLogger logger = null;

	public PrintStarPrinterReceiptTask(Context context, String printerIPAddress, ArrayList<String> printDataCopy1, ArrayList<String> printDataCopy2, Bitmap image) {
		this.context = context;
		this.printerIPAddress = printerIPAddress;

		this.printDataCopy1 = printDataCopy1;
		this.printDataCopy2 = printDataCopy2;

		this.image = image;

		logger = FCSLogger.getInstance();
		logger.method_entry_trace();
	}

	public void setListener(PrintStarPrinterReceiptTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		// The status stays "SUCCESS" unless cancellation is seen, which gives "CANCEL", or
		// PrintReceipt throws, which gives the exception message (possibly null).
		String result = "SUCCESS";

		try {
			if (!isCancelled()) {
				StarPrinterUtilities.PrintReceipt(context, printerIPAddress, "", printDataCopy1, printDataCopy2, image);
			}

			// Cancellation is checked again after the print call, so a cancel that arrives while
			// printing turns the status into "CANCEL".
			if (isCancelled()){
				logger.debug(null, "Print Task Cancelled");
				result = "CANCEL";
			}
		} catch (Exception e) {
			result = e.getMessage();
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			listener.printReceiptComplete(result);
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}
}
