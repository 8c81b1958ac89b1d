/*
 * Sends the held transaction to a remote handler as an authorization-only request on a background
 * thread, then hands the outcome to a listener on the UI thread. doInBackground calls
 * authTransaction unless the task is cancelled. authTransaction checks the network, stamps the
 * transaction type, serializes the transaction to XML and encrypts it. It then picks the endpoint
 * from configuration by festival and development mode, posts form fields and reads one reply line.
 * onPostExecute calls the listener without a null check, so setListener, and setTab if wanted,
 * have to be called before the task finishes.
 */
package com.garbevia.bestring.asynctask;

import android.os.AsyncTask;

import com.garbevia.bestring.interfaces.AuthTransactionAsyncTaskListener;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.ConfigurationManager;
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

public class AuthTransactionAsyncTask extends AsyncTask<String, Integer, String> {

	
	/**
	 * Result strings a listener can receive; the shown code itself returns ERROR, NO INTERNET and
	 * the cancelled text, while a matching server reply is passed on as its own line.
	 */
	public static final String RESPONSE_TRANS_APPROVED = "APPROVED";
	public static final String RESPONSE_TRANS_DECLINED = "DECLINED";
	public static final String RESPONSE_TRANS_ERROR = "ERROR";
	public static final String RESPONSE_NO_INTERNET = "NO INTERNET";
	public static final String RESPONSE_TASK_CANCELLED = "AUTHORIZATION TASK CANCELLED";
	
	/**
	 * Used twice: stamped onto the transaction before serializing and sent again as the
	 * transactionType form field.
	 */
	private static final String TRANS_TYPE = "AUTH_ONLY";
	private FCSLogger logger = null;
	private EncryptionUtilities eu = null;
	private ConfigurationManager cmManager = null;
	private BestRingTransaction brt = null;

	/**
	 * When true, onPostExecute passes brt.getEpd() along with the result; otherwise it passes
	 * null.
	 */
	private boolean isTab = false;
	private AuthTransactionAsyncTaskListener listener = null;
	
	public AuthTransactionAsyncTask (BestRingTransaction brt)
	{
		this.brt = brt;
		logger = FCSLogger.getInstance();
		eu = new EncryptionUtilities();
		cmManager = ConfigurationManager.getInstance();
		
		
	}
	public void setListener(AuthTransactionAsyncTaskListener listener) {
		this.listener = listener;
	}
	
	
	@Override
	protected String doInBackground(String... params) {
	
		// Stays in place when isCancelled() is already true, because authTransaction is then never
		// called, or when something outside authTransaction throws.
		String response = RESPONSE_TASK_CANCELLED;
		
		try
		{
		
			if(!isCancelled())
			{
				// authTransaction catches its own exceptions and turns them into ERROR, so its
				// return value is normally the result here.
				response = authTransaction();
			}
			else if (isCancelled()) {
				logger.debug(null, "Authorize Transaction Task Cancelled");
			}
		}
		catch(Exception ex)
		 {
		 	logger.exception(null, ex);
		 	
		 
		 }
		return response;
	}
	

	private String authTransaction()
	{
		logger.method_entry_trace();
			HttpURLConnection conn = null;
			InputStream responseStream = null;
			BufferedReader responseStreamReader = null;
			String responseMessage = null;
			// Fallback for every path that sets nothing else: encryption returning null, any
			// caught exception, or a 200 reply that neither contains the transaction ID nor
			// mentions a servlet exception.
			String response = RESPONSE_TRANS_ERROR;
		
			try
			{

				// network status 3 is a usable connection
				if( GeneralUtilities.getNetworkStatus () == ConnectivityCheckTask.GOOD_NETWORK)
				{
					logger.debug(null, "Good Network");
					// Set before toXMLString so the serialized XML carries AUTH_ONLY.
					brt.setTransactionType(TRANS_TYPE);
					String brtXML = brt.toXMLString();
					String encryptedBRT = eu.encrypt(brtXML, 2);
					// A null from encryption means no request is sent and ERROR is returned.
					if(encryptedBRT != null)
					{
						// The base URL is replaced by the festival URL when festivalMode() is 1,
						// and development mode then overrides either one; for example festival 1
						// with development 2 ends at the TESTMODE URL.
						URL url = new URL(cmManager.getProperty("transactionHandlerURL"));
						if(GeneralUtilities.festivalMode() == 1) url=new URL(cmManager.getProperty("transactionHandlerURL-FESTIVAL"));
						// use the development or test server in development mode
						if(GeneralUtilities.developmentMode() == 1) url=new URL(cmManager.getProperty("transactionHandlerURL-DEVMODE"));
						else if (GeneralUtilities.developmentMode() == 2) url=new URL(cmManager.getProperty("transactionHandlerURL-TESTMODE"));
						
						
						// This system property applies to the whole process, not only to this
						// connection.
						System.setProperty("http.keepAlive", "false");
						conn = (HttpURLConnection) url.openConnection();
						// Timeouts are in milliseconds: 15 s to connect and 20 s to read; a
						// timeout throws, is caught below and yields ERROR.
						conn.setReadTimeout(20000);
						conn.setConnectTimeout(15000);
						conn.setRequestMethod("POST");
						conn.setUseCaches(false);
						conn.setDoOutput(true);
						conn.setDoInput(true);
						OutputStreamWriter requestStream = new OutputStreamWriter(conn.getOutputStream());
						requestStream.write("transactionData="+encryptedBRT+"&");
						requestStream.write("transactionType="+TRANS_TYPE);
					    // Closing the writer flushes the two form fields; getResponseCode then
					    // waits for the server's status.
					    requestStream.close();
					    
					    int responseCode = conn.getResponseCode();
					    
					    // Any status other than 200 is reported as NO INTERNET, not ERROR.
					    if(responseCode==HttpURLConnection.HTTP_OK)
					    {	
					    	logger.debug(null, "RESPONSE CODE MESSAGE :" + conn.getResponseMessage());
					    	responseStream  = new BufferedInputStream(conn.getInputStream());
						    responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
						    // the server answers with a single line
						    responseMessage = responseStreamReader.readLine();
						    
						    // A reply containing the transaction ID anywhere is returned
						    // unchanged, so the listener has to read approval or decline from that
						    // line itself.
						    if (responseMessage.indexOf(brt.getTransactionID()) > -1)
						    {
						    	response =  responseMessage;
						    }
						    else if (responseMessage.toLowerCase().contains("servlet exception")) 
						    {
						    	response = RESPONSE_TRANS_ERROR;
						    }
						    
						    logger.debug(null, "AUTH TRANSACTION SERVER RESPONSE MESSAGE :" +	response);
					    }
					    else
					    {
					    	response = RESPONSE_NO_INTERNET;
					    	
					    }
					}
				}
				else
				{
					response = RESPONSE_NO_INTERNET;
				}
				
			}
			catch(Exception ex)
			{
				logger.exception(null, ex);
			}
			finally
			{
				// Runs on every path, and each close has its own catch, so a failing close is
				// logged without replacing the response already chosen.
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
		// Only in tab mode does the transaction's getEpd() value travel with the result.
		if(isTab) 
			listener.authComplete(result, brt.getEpd());
		else
			listener.authComplete(result, null);
			
	}
	public boolean isTab() {
		return isTab;
	}
	public void setTab(boolean isTab) {
		this.isTab = isTab;
	}
	
}
