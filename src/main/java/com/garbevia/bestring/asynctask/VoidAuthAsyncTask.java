/*
 * Sends a void request for the held transaction on a background thread and reports the outcome to
 * a listener. doInBackground calls voidAuth unless the task is cancelled. voidAuth serializes the
 * transaction to XML, encrypts it and posts it with type VOID to the URL from
 * GeneralUtilities.getTransactionHandlerURL(), then reads one reply line. The result is that reply
 * line, Error, No Internet, Task Cancelled or a default decline string. setListener has to be
 * called before completion, because onPostExecute uses the listener unchecked.
 */
package com.garbevia.bestring.asynctask;

import android.os.AsyncTask;

import com.garbevia.bestring.interfaces.VoidAuthAsyncTaskListener;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class VoidAuthAsyncTask extends AsyncTask<String, Integer, String> {

	/**
	 * Sent only as the transactionType form field; the transaction object's own type is not
	 * changed before serializing.
	 */
	private static final String TRANS_TYPE = "VOID";

	public static final String RESPONSE_VOID_APPROVED = "Approved";
	public static final String RESPONSE_VOID_DECLINED = "Decline";
	public static final String RESPONSE_VOID_ERROR = "Error";
	public static final String RESPONSE_TASK_CANCELLED = "Task Cancelled";
	public static final String RESPONSE_NO_INTERNET = "No Internet";

	private FCSLogger logger = null;

	private VoidAuthAsyncTaskListener listener = null;

	private EncryptionUtilities eu = null;
	/**
	 * voidAuth reads this field rather than its parameter; doInBackground passes this same field,
	 * so both refer to one object.
	 */
	BestRingTransaction brt = null;

	public VoidAuthAsyncTask(BestRingTransaction t) {
		this.brt = t;
		logger = FCSLogger.getInstance();
		eu = new EncryptionUtilities();
	}

	@Override
	protected String doInBackground(String... params) {

		// Returned as-is when isCancelled() is already true, since voidAuth is then skipped.
		String response = RESPONSE_TASK_CANCELLED;

		if (!isCancelled()) {
			response = voidAuth(brt);
		}

		else if (isCancelled()) {
			logger.debug(null, "VOID Transaction Task Cancelled");
		}
		return response;
	}

	private String voidAuth(BestRingTransaction transaction)
	{
		HttpURLConnection conn = null;
		InputStream responseStream = null;
		BufferedReader responseStreamReader = null;
		String responseMessage = null;
		// Default result, built from the transaction ID followed by ":Decline". It remains when
		// encryption gives null, the status isn't 200, an exception is caught, or a 200 reply
		// neither contains the ID nor mentions a servlet exception.
		String response = brt.getTransactionID()+":"+RESPONSE_VOID_DECLINED+", Transaction Id: 1234";
		logger.method_entry_trace();

		try{
			// network status 3 is a usable connection
			if( GeneralUtilities.getNetworkStatus () == ConnectivityCheckTask.GOOD_NETWORK)
			{
				logger.debug(null, "Good Network");
				String brtXML = brt.toXMLString();
				String encryptedBRT = eu.encrypt(brtXML, 2);

				if(encryptedBRT != null)
				{
					URL url = GeneralUtilities.getTransactionHandlerURL();
					System.setProperty("http.keepAlive", "false");
					conn = (HttpURLConnection) url.openConnection();
					// Timeouts are in milliseconds: 15 s to connect and 20 s to read; a timeout
					// throws and leaves the default decline string.
					conn.setReadTimeout(20000);
					conn.setConnectTimeout(15000);
					conn.setRequestMethod("POST");
					conn.setUseCaches(false);
					conn.setDoOutput(true);
					conn.setDoInput(true);
					OutputStreamWriter requestStream = new OutputStreamWriter(conn.getOutputStream());
					requestStream.write("transactionData="+encryptedBRT+"&");
					requestStream.write("transactionType="+TRANS_TYPE);
					// Closing the writer flushes both form fields before getResponseCode waits for
					// the status.
					requestStream.close();
					int responseCode = conn.getResponseCode();
					// on any other response code the default decline response is returned
					if(responseCode==HttpURLConnection.HTTP_OK){
						logger.debug(null, "RESPONSE CODE MESSAGE :" + conn.getResponseMessage());
						responseStream  = new BufferedInputStream(conn.getInputStream());
						responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
						// the server answers with a single line
						responseMessage = responseStreamReader.readLine();

						// Any reply containing the transaction ID is passed on whole for the
						// listener to interpret.
						if (responseMessage.indexOf(brt.getTransactionID()) > -1)
						{
							response = responseMessage;
						}
						else if (responseMessage.toLowerCase().contains("servlet exception")) 
						{
							response = RESPONSE_VOID_ERROR;
						}

						logger.debug(null, "VOID TRANSACTION SERVER RESPONSE MESSAGE :" +	response);
					}
				}

			}
			else
			{
				response = RESPONSE_NO_INTERNET; 
			}
		}

		catch(Exception ex){
			logger.exception(null, ex);
		}
		finally{
			// Cleanup runs on every path, and each close is guarded separately so a close failure
			// only gets logged.
			if(conn != null)
			{
				conn.disconnect();
			}
			if(responseStream != null)
			{
				try {
					responseStream.close();
				} catch (IOException ioe) {
					logger.exception(null, ioe);
				}
			}
			if(responseStreamReader != null)
			{
				try {
					responseStreamReader.close();
				} catch (IOException ioe) {
					logger.exception(null, ioe);
				}
			}

		}

		return response;
	}
	
	
	@Override
	protected void onPostExecute(String result) {
		logger.method_entry_trace();
		listener.voidAuthComplete(result);

	}
	public void setListener(VoidAuthAsyncTaskListener list)
	{
		listener = list;
	}
}
