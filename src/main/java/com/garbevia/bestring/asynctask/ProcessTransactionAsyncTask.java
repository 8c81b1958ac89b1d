/*
 * Runs a transaction through a supplied TransactionHandler off the UI thread and passes the
 * handler's string result to a listener. The constructor reads the transaction type once, so a
 * type changed afterwards is not seen. doInBackground passes that type plus getRealTimeMode() to
 * handleTransaction. onPostExecute calls the listener without a null check, so setListener has to
 * be called before the task finishes.
 */
package com.garbevia.bestring.asynctask;

import android.os.AsyncTask;

import com.garbevia.bestring.interfaces.ProcessTransactionAsyncTaskListener;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionHandler;
import com.garbevia.bestring.utilities.FCSLogger;

public class ProcessTransactionAsyncTask extends AsyncTask<String, Integer, String> {

	FCSLogger logger = null;
	ProcessTransactionAsyncTaskListener listener = null;
	TransactionHandler transHandler = null;
	BestRingTransaction brt = null;
	String transType = null;
	boolean updateEmail = false;
	
	public ProcessTransactionAsyncTask(BestRingTransaction brt, TransactionHandler transHandler)
	{
		logger = FCSLogger.getInstance();
		this.transHandler = transHandler;
		this.brt = brt;
		transType = brt.getTransactionType();
		
	}
	public void setListener(ProcessTransactionAsyncTaskListener listener) {
		this.listener = listener;
	}
	
	
	@Override
	protected String doInBackground(String... params) {
	
		return transHandler.handleTransaction(brt, transType, brt.getRealTimeMode());
	}
	
	@Override
	protected void onPostExecute(String result) {
		logger.method_entry_trace();
		listener.transactionProcessingComplete(result);
	}
	
}
