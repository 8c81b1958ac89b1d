/*
 * Posts one transaction to the URL in the transactionHandlerURL setting and reports the outcome.
 * doInBackground sends params[0] as the form field transactionData and keeps the response body as
 * a string. onPostExecute passes that body to the TransactionHandler, then treats any body
 * containing "ERROR" as a failure. It hands the listener the error text, or null on success.
 */
package com.garbevia.bestring.asynctask;

import android.os.AsyncTask;

import com.garbevia.bestring.interfaces.UploadTransactionTaskListener;
import com.garbevia.bestring.transaction.TransactionHandler;
import com.garbevia.bestring.utilities.ConfigurationManager;
import com.garbevia.bestring.utilities.FCSLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UploadTransactionTask extends AsyncTask<String, Integer, Long> {
	private FCSLogger logger = null;

	private String responseBody = null;

	private String exceptionMessage = null;

	private HttpResponse response = null;

	private TransactionHandler tHandler = null;

	private UploadTransactionTaskListener uttl = null;

	public UploadTransactionTask(TransactionHandler th) {
		tHandler = th;
	}

	public void setListener(UploadTransactionTaskListener uttl) {
		this.uttl = uttl;
	}

	@Override
	protected Long doInBackground(String... strings) {
		Long result = new Long(0L);
		// The logger is fetched here and again in onPostExecute, because the constructor does not
		// set it.
		logger = FCSLogger.getInstance();

		try {

			logger.method_entry_trace();

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(ConfigurationManager.getInstance().getProperty("transactionHandlerURL"));

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("transactionData", strings[0]));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Create a response handler
			ResponseHandler<String> responseHandler = new BasicResponseHandler();

			// Execute HTTP Post Request
			responseBody = httpclient.execute(httppost, responseHandler);
		} catch (Exception e) {
			// Non-2xx replies also land here, since BasicResponseHandler throws for status codes
			// of 300 and above, so responseBody stays null.
			logger.exception(null, e);
			exceptionMessage = e.getMessage();
		}

		return result;
	}

	@Override
	protected void onPostExecute(Long result) {
		logger = FCSLogger.getInstance();
		logger.method_entry_trace();

		// The handler gets the body before any error check, so it also receives error bodies, and
		// null after a failed request.
		tHandler.transactionHandled(responseBody);
		
		// A body containing "ERROR" anywhere replaces any exception message. The listener
		// therefore gets the server's error text, an exception message, or null.
		if (responseBody != null && responseBody.indexOf("ERROR") > -1){
			exceptionMessage=responseBody;
		}

		logger.info(null, responseBody);

		if (uttl != null) {
			uttl.UploadTransactionTaskComplete(exceptionMessage);
		}
	}

}
