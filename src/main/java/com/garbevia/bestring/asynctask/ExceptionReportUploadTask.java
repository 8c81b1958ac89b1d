package com.garbevia.bestring.asynctask;

import android.os.AsyncTask;

import com.garbevia.bestring.datamodel.ExceptionReport;
import com.garbevia.bestring.utilities.ConfigurationManager;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ExceptionReportUploadTask extends AsyncTask<String, Integer, Long>
{
	private FCSLogger 				logger 		= null;	
	private ExceptionReport			er			= null;
	
	/**
	 * Upload the exception report to the server.
	 */
	public ExceptionReportUploadTask(ExceptionReport exReport) 
	{
		// The report is held and serialized only when the task runs.
		er = exReport;				
	}

	@Override
	protected Long doInBackground(String... strings) 
	{
		Long result = 0L;
		
		try
		{
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();
			
			ConfigurationManager cm = ConfigurationManager.getInstance();
		    		
    		// Without a good network the report is dropped, not kept for a later attempt.
    		if (GeneralUtilities.getNetworkStatus() == ConnectivityCheckTask.GOOD_NETWORK)
    		{
    			URL url = new URL( cm.getProperty("exceptionReportHandlerURL") );
    			
    			// Festival replaces the default URL, and development mode 1 or 2 then replaces
    			// either.
    			if (GeneralUtilities.festivalMode() == 1)
    			{	url = new URL( cm.getProperty("exceptionReportHandlerURL-FESTIVAL") );		}
    			
    			if (GeneralUtilities.developmentMode() == 1)
    			{	url = new URL( cm.getProperty("exceptionReportHandlerURL-DEVMODE") );		}
    			else if (GeneralUtilities.developmentMode() == 2)
    			{	url = new URL( cm.getProperty("exceptionReportHandlerURL-TESTMODE") );		}			
    			
    			HttpURLConnection conn = null;

				try
				{
					System.setProperty("http.keepAlive", "false" );
					
					conn = (HttpURLConnection) url.openConnection();
					
					// Set up the Timeouts.  Read Timeout and Connection Timeout
					conn.setReadTimeout(20000);
					conn.setConnectTimeout(15000); 
					
					conn.setRequestMethod("POST");
					conn.setUseCaches(false);
					
					conn.setDoOutput(true);
					conn.setDoInput(true);
					
					OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
					// Sent as a single form field, exceptionReportData, holding the report's XML.
					osw.write("exceptionReportData="+URLEncoder.encode(er.toXMLString(), "UTF-8"));
					osw.close();

					int responseCode = conn.getResponseCode();
					// The response body is never read. A 200 is logged and other codes are
					// ignored.
					if (responseCode == HttpURLConnection.HTTP_OK) 
					{
						logger.debug(null, "EXCEPTION REPORT RESPONSE CODE MESSAGE :"+conn.getResponseMessage());
					}
					
					conn.disconnect();
				}
				catch(Exception e)
				{
					logger.exception(null, e);				
				}
			}
		}
		catch(Exception e)
		{
			logger.exception(null, e);
		}
		
		// Always 0. Nothing tells the caller whether the upload worked.
		return result;
	}

}
