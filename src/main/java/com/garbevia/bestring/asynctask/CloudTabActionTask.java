package com.garbevia.bestring.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.garbevia.bestring.datamodel.CloudTabActionResponse;
import com.garbevia.bestring.datamodel.CloudTabCommandAndData;
import com.garbevia.bestring.datamodel.ExceptionReport;
import com.garbevia.bestring.interfaces.CloudTabActionTaskListener;
import com.garbevia.bestring.utilities.ConfigurationManager;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * This class will post the CloudTabCommandAndData to the cloud tab action URL which 
 * is what handles all of the action for the cloud tabs.  All communication is done 
 * through a XML string passed to the cloud tab action URL which is then handled
 * by the server. 
 * */
public class CloudTabActionTask extends AsyncTask<String, Integer, Long>
{
	private FCSLogger 							logger				= null;
	private Context 							taskContext 		= null;
	private String 								responseBody		= null;
	private CloudTabCommandAndData 				ctcad				= null;
	private CloudTabActionResponse 				ctar 				= null; 
	
	private ConfigurationManager 				cm					= null;
	
	private Boolean								syncing				= false;
	private CloudTabActionTaskListener 			listener			= null;
	
	public CloudTabActionTask(Context context, CloudTabCommandAndData ctCommand) 
	{
		logger 		= FCSLogger.getInstance();
		taskContext = context;
		
		ctcad		= ctCommand;
				
		cm = ConfigurationManager.getInstance();
	}
	
	
	/**
	 * This is the listener that will get it's method called when the 
	 * CloudTabActionTask completes.
	 * 
	 * @param CloudTabActionTaskListener ctcadListener
	 */
	public void setListener(CloudTabActionTaskListener ctcadListener)
	{
		listener = ctcadListener;
	}
	
	public Boolean isSyncing()
	{
		return syncing;
	}
	
	/**
	 * This is where the actual work gets kicks off.  In this method is where the sending of the 
	 * data and receiving of the respond through the cloud tab URL.
	 * 
	 */
	@Override
	protected Long doInBackground(String... strings) 
	{
		Long result = 0L;
		
		try 
		{
			logger.method_entry_trace();
			logger.debug(null, "CTAT COMMAND :"+ctcad.getCommand());
			
			// Built before any network work so the error branches below always have an object to
			// set status on.
			ctar =  new CloudTabActionResponse( ctcad.getTabID(),
												ctcad.getCommand(),
												null );
					
			// Later checks override earlier ones. Festival replaces the default, then development
			// mode 1 or 2 replaces both. For example, festival 1 with development mode 2 uses the
			// TESTMODE URL.
			String ctatURL = cm.getProperty("cloudTabsActionURL");
			
			if (GeneralUtilities.festivalMode() == 1)
			{	ctatURL = cm.getProperty("cloudTabsActionURL-FESTIVAL");		}
			
			if (GeneralUtilities.developmentMode() == 1)
			{	ctatURL = cm.getProperty("cloudTabsActionURL-DEVMODE"); 	}
			else if (GeneralUtilities.developmentMode() == 2)
			{	ctatURL = cm.getProperty("cloudTabsActionURL-TESTMODE"); 	}			
			
			URL url = new URL(ctatURL);
						
			// If there's connectivity to the internet then continue. otherwise report an error back to the calling class
			if (GeneralUtilities.getNetworkStatus() == ConnectivityCheckTask.GOOD_NETWORK)
			{
				HttpURLConnection conn = null;
				OutputStreamWriter osw = null;
				
				try
				{
					// This is a JVM-wide system property, so keep-alive is turned off for every
					// later HttpURLConnection in the process, not just this one.
					System.setProperty("http.keepAlive", "false" );
					
					conn = (HttpURLConnection) url.openConnection();
					
					// In milliseconds: a read may wait up to 20 seconds and a connect up to 15
					// seconds.
					conn.setReadTimeout(20000);
					conn.setConnectTimeout(15000); 
					
					conn.setRequestMethod("POST");
					conn.setUseCaches(false);
					
					conn.setDoOutput(true);
					conn.setDoInput(true);
					
					String ctcadXML = ctcad.toXMLString();
					
					osw = new OutputStreamWriter(conn.getOutputStream());
					
					// The body is a single form field, CommandAndData, with the URL-encoded XML
					// written after the equals sign.
					osw.write("CommandAndData="+URLEncoder.encode(ctcadXML, "UTF-8"));
					
					// Closing the writer sends the request body. It must happen before
					// getResponseCode.
					osw.close();
					
					int responseCode = conn.getResponseCode();
					 
					if (responseCode == HttpURLConnection.HTTP_OK) 
					{
						logger.debug(null, "CTA RESPONSE CODE MESSAGE :"+conn.getResponseMessage());
						
						String 			aLine 	 = null;
						InputStream 	inputStream;
						BufferedInputStream buf;
						BufferedReader 	in 		 = null;
						StringBuilder 	body 	 = null;
						
						inputStream = conn.getInputStream();
						buf 		= new BufferedInputStream(inputStream);
						in 			= new BufferedReader( new InputStreamReader(buf));	
					    body 		= new StringBuilder();
					    
						// Each line has "\n" added back, so the stored body always ends with a
						// newline.
						while ((aLine = in.readLine()) != null)
				    	{
							// Append a line to the HTTP Response Body 
							body.append(aLine).append("\n");
				    	}
						
						in.close();
						
						responseBody = body.toString();
						
						logger.debug(null, "CTA RESPONSE MESSAGE :"+responseBody);
						
						if (responseBody != null)
						{
							responseBody = new String(responseBody);
							
							ctar = new CloudTabActionResponse(responseBody);							
						}
					}
					
					conn.disconnect();					
				}
				catch(Exception e)
				{
					logger.exception(null, e);
					
					responseBody = "UNABLE TO CONNECT TO SERVER.";					
					ctar.setStatusString(responseBody);
					ctar.setStatus("ERROR");
				}
			
				ctar = new CloudTabActionResponse(responseBody);				
			}
			else
			{
				// Without a good network no connection is tried, and the listener gets an ERROR
				// response with a fixed message.
				responseBody = "UNABLE TO CONNECT TO SERVER.";					
				ctar.setStatusString(responseBody);
				ctar.setStatus("ERROR");
			}		
		}
		catch(Exception e)
		{
			logger.exception(null, e);
			
			// Failures outside the connection block, such as a malformed URL, report the exception
			// message instead.
			responseBody = "ERROR: EXCEPTION :"+e.getMessage();			
			ctar.setStatusString(responseBody);
			ctar.setStatus("ERROR");			
		}
		
		// Always 0. The outcome reaches the listener only through ctar.
		return result;
	}
 
	
	/**
	 * After the doInBackground method has finished this is called.  The listener's method is called 
	 * 
	 * @param Long result
	 */
    @Override
    protected void onPostExecute(Long result) 
    {
		try
		{
			logger.method_entry_trace();
			
			// If the listener throws, the exception is logged and sent as an exception report.
			if (null != listener)
				listener.CloudTabActionComplete(ctar);
		}
		catch(Exception e)
		{
			logger.exception(null, e);
			
			ExceptionReport er = new ExceptionReport(e, taskContext);
			er.sendReport();
		}		
    }
}
