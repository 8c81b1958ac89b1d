package com.garbevia.bestring.asynctask;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.garbevia.bestring.interfaces.ConnectivityCheckTaskListener;
import com.garbevia.bestring.utilities.ConfigurationManager;
import com.garbevia.bestring.utilities.FCSLogger;

import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This task checks to see if it has a good connection to the internet.
 *
 */
public class ConnectivityCheckTask extends AsyncTask<String, Integer, Long>
{
	/**
	 * These are bit flags. WIFI_GOOD | INTERNET_GOOD = 1 | 2 = 3 = GOOD_NETWORK.
	 */
	public static final int NO_NETWORK   		= 0; // no network is available	
	public static final int WIFI_GOOD 			= 1; // connected to a network
	public static final int INTERNET_GOOD 		= 2; // successfully reached the server
	public static final int GOOD_NETWORK		= 3; // the network is good
	
	private FCSLogger logger						= null;
	private Context context							= null;
	private String responseBody 					= null;
	private String exceptionMessage 				= null;
	private ConnectivityCheckTaskListener cctl 		= null;
			
	
	/**
	 * @param Context context	The context that this task is running in.
	 * 
	 */
	public ConnectivityCheckTask(Context _context)
	{
		context = _context;
	}
	
	
	/**
	 * Using the observer design pattern the listener simply 
	 * prevents this task from having to know anything about the activity
	 * that called upon it.  It loose coupling.
	 * 
	 * @param ConnectivityCheckTaskListener _cctl
	 */
	public void setListener(ConnectivityCheckTaskListener _cctl)
	{
		cctl = _cctl;
	}
	
		
	/**
	 * Do the bulk of the work here.
	 * 
	 * @param String[] strings
	 */
	@Override
    protected Long doInBackground(String... strings) 
	{
		Long result = 0L;
		// The logger is fetched here rather than in the constructor, and fetched again in
		// onPostExecute.
		logger = FCSLogger.getInstance();
		
		try 
		{
			boolean isConnected;
			logger.method_entry_trace();
			
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo    = cm.getActiveNetworkInfo();
			// A network that is still connecting counts as available.
			if (netInfo != null && netInfo.isConnectedOrConnecting()) 
			{
				// A network is available
				result = result | (long)WIFI_GOOD;
				
				isConnected = false;
				
				// Override the timeout
				HttpParams httpParams = new BasicHttpParams();
				// Only the connect timeout is overridden, to 2 seconds. Reads use the client's
				// default.
				HttpConnectionParams.setConnectionTimeout(httpParams, 2000);

		        HttpClient client = new DefaultHttpClient(httpParams);  
		        
		        HttpHead head = new HttpHead(ConfigurationManager.getInstance().getProperty("transactionHandlerURL")); 
		        
		        try 
		        { 
		            // A HEAD request, so no response body is downloaded.
		            HttpResponse response = client.execute(head);
		            
		            // See if we got success
		            if(response.getStatusLine().toString().compareTo("HTTP/1.1 200 OK")==0 )
		            {
		                isConnected = true;
		            }
		        } 
		        catch (ConnectTimeoutException e) 
		        {
		        	logger.debug(null, "Connection Timed Out.");
		        }
		        catch (SocketTimeoutException e) 
		        {
		        	logger.debug(null, "Socket Timed Out.");
		        }
		        catch(Exception e)
		        {
		        	logger.exception(null, e);
		        	
		        	exceptionMessage = e.getMessage();
		        }
		        
		        if (isConnected) 
		        {
					result = result | INTERNET_GOOD;
				}
		    } 
		}
		catch(Exception e)
		{
			logger.exception(null, e);
			
			exceptionMessage = e.getMessage();
		}
		
		// 0 means no network, 1 means a network is up but the server was not reached, and 3 means
		// the server answered 200.
		return result;
	}
 

	/**
	 * After doInBackground is complete this will run.
	 * 
	 * @param Long result
	 */
    @Override
    protected void onPostExecute(Long result) 
    {
		logger = FCSLogger.getInstance();
		logger.method_entry_trace();
		// exceptionMessage is null unless an unexpected exception occurred.
		if (null != cctl)
			cctl.ConnectivityCheckTaskComplete(result, exceptionMessage);
    }
}
