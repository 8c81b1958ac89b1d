/*
 * Searches for Epson printers with the epsonio Finder and hands the devices found to a listener on
 * the UI thread. doInBackground starts the finder, waits two seconds and stores Finder.getResult()
 * in printerList. onPostExecute logs each entry and passes the array on, and getPrinterList
 * returns the same array. Failures are logged, kept in message and sent as an exception report.
 */
package com.garbevia.bestring.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.epson.epsonio.Finder;
import com.garbevia.bestring.datamodel.ExceptionReport;
import com.garbevia.bestring.interfaces.UpdatePrinterListTaskListener;
import com.garbevia.bestring.utilities.FCSLogger;

public class UpdatePrinterListTask extends AsyncTask<String, Integer, Long> {
	private FCSLogger logger = null;
	
	private Context taskContext = null;
	
	private String message = null;
	
	private String[] printerList = null;
	
	private UpdatePrinterListTaskListener listener = null;
	
	public UpdatePrinterListTask(Context context){
		logger = FCSLogger.getInstance();
		
		taskContext = context;
	}
	
	/**
	 * Returns null until doInBackground has stored a result, and stays null if the search threw.
	 */
	public String[] getPrinterList(){
		return printerList;
	}
	
	public void setListener(UpdatePrinterListTaskListener upltListener){
		listener = upltListener;
	}
	
	@Override
	protected Long doInBackground(String... strings) {
		Long result = new Long(0L);
		
		try{
			logger.method_entry_trace();
			
			Finder.start(taskContext, 257, "255.255.255.255");
			// Gives the finder a fixed 2000 ms after start before its result is read.
			Thread.sleep(2000); // wait for a bit after start
			printerList = Finder.getResult();			
		}
		catch(Exception e){
			logger.exception(null, e);
			
			message = e.getMessage();
			
			ExceptionReport er = new ExceptionReport(e, taskContext);
			
			// The class name and fixed zero codes fill only the fields the report left null.
			if (er.getClientTable() == null){
				er.setClientTable(getClass().getSimpleName());
			}
			
			if (er.getClerkCode() == null){
				er.setClerkCode("00000");
			}
			
			if (er.getClientCode() == null){
				er.setClientCode("0000");
			}
			
			er.sendReport();
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Long result) {
		try {
			logger.method_entry_trace();

			// printerList is null when the search failed, and the listener then receives null.
			if (printerList != null){
				for(String printer : printerList){
					logger.debug(null, "FOUND PRINTER : " + printer);
				}
			}
			
			if (listener != null){
				listener.printerListUpdate(printerList);
			}
			
		} catch (Exception e) {
			logger.exception(null, e);
			
			ExceptionReport er = new ExceptionReport(e, taskContext);
			
			if (er.getClientTable() == null){
				er.setClientTable(getClass().getSimpleName());
			}
			
			if (er.getClerkCode() == null){
				er.setClerkCode("00000");
			}
			
			if (er.getClientCode() == null){
				er.setClientCode("0000");
			}
			
			er.sendReport();
		}
	}
}
