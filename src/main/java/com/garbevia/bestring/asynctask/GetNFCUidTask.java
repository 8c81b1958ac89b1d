package com.garbevia.bestring.asynctask;

import android.os.AsyncTask;

import com.acs.smartcard.Reader;
import com.garbevia.bestring.datamodel.NFCTag;
import com.garbevia.bestring.interfaces.GetNFCUidTaskListener;
import com.garbevia.bestring.utilities.FCSLogger;

public class GetNFCUidTask extends AsyncTask<String, Integer, String>
{
	Reader 					reader 	  = null;
	byte[]					command;
	int						slotNum;
	GetNFCUidTaskListener 	listener	= null;
    FCSLogger 				logger		= null;
	
	public GetNFCUidTask(Reader mReader, byte[] _command, int _slotNum)
	{
		reader 		= mReader;
		command 	= _command;
		slotNum 	= _slotNum;
		
		logger 		= FCSLogger.getInstance();
	}
	
	public void setListener(GetNFCUidTaskListener _listener)
	{
		listener = _listener;
	}

	@Override
	protected String doInBackground(String... params) 
	{
		String uid = "";
		int responseLength;
		byte[] response = new byte[300];
		
		try
		{
			// The command bytes are sent to the slot exactly as given to the constructor.
			responseLength = reader.transmit(slotNum, command, command.length, response, response.length);
			uid = NFCTag.getFGTUID(response, responseLength);
		}
		catch(Exception e)
		{
			logger.exception(null, e);
		}
		
		return uid;
	}
	
	@Override
	protected void onPostExecute(String result) 
	{
		String s = result.replaceAll("\\s+","");
		// The first four characters are dropped. For example, "AB12CD34" becomes "CD34". Four
		// characters or fewer never reach the listener.
		if (s.length() > 4)
		{
			String s1 = s.substring(4, s.length());
			// There is no null check, so a listener must be set before execute.
			listener.getUIDComplete(s1);
		}
		else if (s.length() == 4)
		{
			// TODO: Handle error condition
		}
	}	
}
