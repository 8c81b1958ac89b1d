package com.garbevia.bestring.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.garbevia.bestring.interfaces.CheckStarPrinterStatusListener;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;

/**
 * This is the task to asynchronously check the status of a Star printer.
 * */
public class CheckStarPrinterStatusTask extends AsyncTask<String, Integer, String>
{
	private Context 							context				= null;
	private FCSLogger 							logger				= null;
	private CheckStarPrinterStatusListener 	listener			= null;
	
	/**
	 * The constructor for the CheckStarPrinterStatusTask.
	 * 
	 * @param	Context		_context		the context for this task
	 */
	public CheckStarPrinterStatusTask(Context _context)
	{
		context = _context;
		logger  = FCSLogger.getInstance();
		logger.method_entry_trace();
	}
	
	/**
	 * Sets the listener for this task.
	 * 
	 * @param	CheckStarPrinterStatusListener	_listener	the listener to set
	 */
	public void setListener(CheckStarPrinterStatusListener _listener)
	{
		listener = _listener;
	}
	
	/**
	 * The main task where the work gets done.  This is where the actually checking of the star printer happens.
	 * The call to StarPrinterUtilities.CheckStatus is what is actually doing all of the work.
	 */
	@Override
	protected String doInBackground(String... strings) 
	{
		// Stays empty if CheckStatus throws, so on failure the listener gets "" rather than null.
		String 	result 	= ""; 
		
		// Only the first argument is read, as the printer's Bluetooth MAC. Running with no
		// arguments throws here, outside the try, so it is not logged.
		String	btMAC	= strings[0];
		
		try 
		{
			logger.method_entry_trace();
			
			// All of the printer work happens in this call. The empty string and true are passed
			// through unchanged.
			result = StarPrinterUtilities.CheckStatus(context, btMAC, "", true);
			
			logger.debug("CheckPrinterStatus", result);
		}
		catch(Exception e)
		{
			logger.exception(null, e);
		}
		
		return result;
	}
 
	/**
	 * After doInBackground is complete this will run.  This will notify the listener that this has finished
	 * and then pass the result (that had been returned from doInBackground) to the listener.
	 */
	@Override
    protected void onPostExecute(String result) 
	{
		logger.method_entry_trace();
		
		try
		{
			// With no listener set, the result is dropped.
			if (null != listener)
				listener.checkStatusComplete(result);
		}
		catch(Exception e)
		{
			logger.exception(null, e);
		}
    }
}
