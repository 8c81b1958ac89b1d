package com.garbevia.bestring.asynctask;

import android.os.AsyncTask;

import com.acs.smartcard.Reader;
import com.garbevia.bestring.datamodel.NFCTag;
import com.garbevia.bestring.interfaces.GetNFCTagTypeTaskListener;
import com.garbevia.bestring.utilities.FCSLogger;

public class GetNFCTagTypeTask extends AsyncTask<String, Integer, String>
{
	private Reader 					reader 		= null;
	private int 					slotNum 	= 0;
	private GetNFCTagTypeTaskListener 	listener	= null;
	FCSLogger 						logger		= null;
	
	
	public GetNFCTagTypeTask(Reader _reader, int _slotNum)
	{
		logger = FCSLogger.getInstance();
		logger.method_entry_trace();
		reader 	= _reader;
		slotNum = _slotNum;
	}
	
	public void setListener(GetNFCTagTypeTaskListener _listener)
	{
		listener	= _listener;
	}
	
	@Override
	protected String doInBackground(String... params) 
	{
		String type = "";
		int responseLength;

		// Replies longer than 300 bytes do not fit in this buffer.
		byte[] response = new byte[300];
		
		try
		{
			logger.method_entry_trace();
			responseLength = reader.transmit(slotNum, NFCTag.getTypeCommand(), NFCTag.getTypeCommand().length, response, response.length);
			
			// If transmit throws, type stays "" and onPostExecute does nothing.
			type = NFCTag.toHexString(response, responseLength);
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
		    	
		return type;
	}

	@Override
	protected void onPostExecute(String result) 
	{
		logger.method_entry_trace();
		
		String s = result.replaceAll("\\s+","");
		// Needs at least 20 characters once whitespace is removed. Shorter replies never reach the
		// listener.
		if (s.length() >= 20)
		{
			String s1 = s;
			
			// "00" at characters 16–17 is reported as "Mifare". Any other value passes the
			// stripped hex string through unchanged.
			if (s.substring(16, 18).equals("00"))
			{
				s1 = "Mifare";
			}
			
			// There is no null check, so a listener must be set before execute.
			listener.getTypeComplete(s1);
		}
	}	
}
