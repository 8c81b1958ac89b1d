package com.garbevia.bestring.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.garbevia.bestring.datamodel.CardIdentifier;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeclinedCardList;
import com.garbevia.bestring.datamodel.ExceptionReport;
import com.garbevia.bestring.utilities.ConfigurationManager;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadDeclinedCardList extends AsyncTask<String, Integer, Long>
{
	private FCSLogger 					logger 		= null;
	private String						message		= null;
	private Context						context		= null;
	private ConfigurationManager			cmManager	= null;
		
	/**
	 * Download the declined card list from the server.
	 */
	public DownloadDeclinedCardList(Context _context) 
	{
		context = _context;				
	}

	@Override
	protected Long doInBackground(String... strings) 
	{
		Long ret = 0L;
		
		try
		{
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();
			
			cmManager = ConfigurationManager.getInstance();
			// The configuration manager needs the context before the URL properties are read.
			cmManager.setContext(context);
			
			// getDeclinedCardList always returns 0, so ret stays 0.
			ret = getDeclinedCardList();
		}
		catch(Exception e)
		{
			logger.exception(null, e);
			message = e.getMessage();
			
			// Only failures at this level are sent as exception reports. Failures inside
			// getDeclinedCardList are only logged.
			ExceptionReport er = new ExceptionReport(e, context);
			er.sendReport();
		}
		
		return ret;
	}
	
    @Override
    protected void onPostExecute(Long result) 
    {
		try
		{
			logger.method_entry_trace();
		}
		catch(Exception e)
		{
			logger.exception(null, e);
		}
    }
    
    /**
     * This will get the declined card data from the server (decrypt it) ad then store it
     * in a DeclinedCardList (singleton) class.
     * 
     * @return Long  RC
     */
    private Long getDeclinedCardList()
    {
    	Long rc = 0L;
    	
    	try
    	{
    		logger.method_entry_trace();
    	    
    		ClientProducts cp = ClientProducts.getInstance();
    		    		
    		// Without a good network nothing is fetched and the current list is kept.
    		if (GeneralUtilities.getNetworkStatus() == ConnectivityCheckTask.GOOD_NETWORK)
    		{
    			// The table name is appended straight onto the base URL. Festival and development
    			// mode override it in that order.
    			URL url = new URL( cmManager.getProperty("declinedCardURL") + cp.getTableName() );
    			
    			if (GeneralUtilities.festivalMode() == 1)
    			{	url = new URL( cmManager.getProperty("declinedCardURL-FESTIVAL") + cp.getTableName() );		}
    			
    			if (GeneralUtilities.developmentMode() == 1)
    			{	url = new URL( cmManager.getProperty("declinedCardURL-DEVMODE") + cp.getTableName());		}
    			else if (GeneralUtilities.developmentMode() == 2)
    			{	url = new URL( cmManager.getProperty("declinedCardURL-TESTMODE") + cp.getTableName());		}			
    			
    			HttpURLConnection conn = null;

				try
				{
					System.setProperty("http.keepAlive", "false" );
					
					conn = (HttpURLConnection) url.openConnection();
					
					// Set up the Timeouts.  Read Timeout and Connection Timeout
					conn.setReadTimeout(20000);
					conn.setConnectTimeout(15000); 
					
					conn.setRequestMethod("GET");
					conn.setUseCaches(false);
					
					conn.setDoInput(true);

					int responseCode = conn.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) 
					{
						logger.debug(null, "DECLINED CARD REQUEST RESPONSE CODE MESSAGE :"+conn.getResponseMessage());
						 
						InputStream 	inputStream;
						BufferedInputStream buf;
						BufferedReader 	in 		 	= null;
						StringBuilder 	respBuilder 	 = null;
						
						inputStream = conn.getInputStream();
						buf 		= new BufferedInputStream(inputStream);
						in 			= new BufferedReader( new InputStreamReader(buf));	
					    respBuilder = new StringBuilder();
					    
					    String aLine 	 = null;
						// Lines are joined with no separator, so text wrapped across lines becomes
						// one continuous string.
						while ((aLine = in.readLine()) != null)
				    	{
							// Append a line to the HTTP Response Body 
							respBuilder.append(aLine);
				    	}
						
						// Close the buffered reader
						in.close();
						
						String response = respBuilder.toString();	
						logger.debug(null,"DECLINED CARD REQUEST SERVER RESPONSE MESSAGE :'"+response+"'");
						logger.debug(null,"DECLINED CARD REQUEST SERVER RESPONSE MESSAGE LENGTH :"+response.length());
						
				    	DeclinedCardList dcl = DeclinedCardList.getInstance();
				    	// The list is cleared on any 200 response once the body has been decoded. An
				    	// empty body leaves it empty, while a non-200 response keeps the old list.
				    	ArrayList<CardIdentifier> newCards = new ArrayList<CardIdentifier>();
						
						// Make sure we got some good data back
						if (response != null && response.length() > 0)
						{
							// Get all of the CardIdentifiers
							EncryptionUtilities eu = new EncryptionUtilities();
							// The response text is turned into bytes before decrypting.
							byte[] encryptedCardDataBytes = GeneralUtilities.stringToByteArray(response);
							
							// Decrypt the XML that contains the card data
							byte[] rawCardData = eu.decrypt(encryptedCardDataBytes, 3);					
							
							// Pull out the CardIdentifiers from the XML
							String	rawCardDataString = new String(rawCardData, "UTF8");	
							
							XMLParser parser = XMLParser.getInstance();
							// Each CardIdentifier tag value becomes one declined card. A null
							// result adds nothing.
							ArrayList<String> cids = parser.getTagValues ("CardIdentifier", rawCardDataString, true);
							
							if (cids != null)
							{
								for(String ci : cids)
								{
									CardIdentifier cid = new CardIdentifier(ci);
									
									newCards.add(cid);
								}
							}
						}
						
						// Empty the Declined Card List
						dcl.emptyDeclinedCardList();
						
						// Now put all of the CardIdentifiers into the DeclinedCardList
						for(CardIdentifier cid : newCards)
						{
							dcl.addDeclinedCard(cid);
						}
					}
					
					conn.disconnect();
				}
				catch(Exception e)
				{
					// A failure before the new cards are in leaves the old list as it was.
					logger.exception(null, e);				
				}
    		}
    	}
    	catch(Exception e)
    	{
    		logger.exception(null, e);
    	}
    	
    	// Always 0.
    	return rc;
    }
}
