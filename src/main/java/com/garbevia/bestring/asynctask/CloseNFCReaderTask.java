package com.garbevia.bestring.asynctask;

import android.os.AsyncTask;

import com.acs.smartcard.Reader;
import com.garbevia.bestring.utilities.FCSLogger;

/**
 * This class is to close the NFC reader (ACR) on a task that is not going to be executed on the
 * UI thread.
 * */
public class CloseNFCReaderTask extends AsyncTask<Void, Void, Void>
{
	Reader 		acsReader	= null;
	FCSLogger	logger 		= null;
	
    /**
     * 
     * @param Reader 	reader		the NFC ACR 
     */
	public CloseNFCReaderTask(Reader reader) 
	{
		acsReader 	= reader;
		logger 		= FCSLogger.getInstance();
    }

	@Override
    protected Void doInBackground(Void... params) 
	{
		try
		{
			// Runs off the UI thread. A failure to close is only logged, so the caller is never
			// told.
			acsReader.close();
		}
		catch(Exception e)
		{
			logger.exception(null, e);
		}
		
		return null;
	}

	/**
	 * Nothing to do once the reader is closed.
	 */
	@Override
     protected void onPostExecute(Void result) 
	{
    	
    }
}
