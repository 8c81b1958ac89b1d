/*
 * Discovers Star printers and delivers them to a listener on the UI thread as ReceiptPrinter
 * objects. params[0] is the search string for StarIOPort.searchPrinter. Each port found becomes a
 * printer carrying its MAC, port name, model and a status probe. printerList is filled in the
 * background and read by onPostExecute.
 */
package com.garbevia.bestring.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.interfaces.SearchStarPrintersTaskListener;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;

import java.util.ArrayList;
import java.util.List;

public class SearchStarPrintersTask extends AsyncTask<String, Integer, Long> {
	private ArrayList<ReceiptPrinter> printerList = null;

	private SearchStarPrintersTaskListener listener = null;

	private Context context = null;

	private FCSLogger logger = null;

	public SearchStarPrintersTask(Context context) {
		this.context = context;
		logger = FCSLogger.getInstance();
		logger.method_entry_trace();
	}

	public void setListener(SearchStarPrintersTaskListener listener) {
		this.listener = listener;
	}

	/**
	 * Probes the printer at the given port name through StarPrinterUtilities.CheckStatus and
	 * returns its status text. The probe runs synchronously, so the search takes longer with each
	 * printer found.
	 */
	public String getStatus(String ipAddress) {
		return StarPrinterUtilities.CheckStatus(context, ipAddress, "", true);
	}

	@Override
	protected Long doInBackground(String... params) {
		String searchString = params[0];
		ArrayList<PortInfo> arrayDiscovery = new ArrayList<PortInfo>();
		// Starts empty, so if the search throws before any printer is added, onPostExecute
		// delivers an empty list rather than null.
		printerList = new ArrayList<ReceiptPrinter>();

		try {
			logger.method_entry_trace();
			List<PortInfo> TCPPortList;
			
			TCPPortList = StarIOPort.searchPrinter(searchString);

			for (PortInfo portInfo : TCPPortList) {
				arrayDiscovery.add(portInfo);
			}
			
			printerList = new ArrayList<ReceiptPrinter>();
			for (PortInfo discovery : arrayDiscovery) {
				ReceiptPrinter printer = new ReceiptPrinter();
				// A port with an empty MAC address is still added, but as a blank ReceiptPrinter
				// with no IP, model or status.
				if (!discovery.getMacAddress().equals("")) {
					printer.setPrinterMacAddress(discovery.getMacAddress());
					printer.setIpAddress(discovery.getPortName());
					if (!discovery.getModelName().equals("")){
						printer.setPrinterModel(discovery.getModelName());
					}
					printer.setPrinterStatus(getStatus(discovery.getPortName()));
				}
				printerList.add(printer);
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}

		// The return value is always null; results travel only through printerList.
		return null;
	}

	@Override
	protected void onPostExecute(Long result) {
		try {
			logger.method_entry_trace();

			if (listener != null) {
				listener.searchPrintersComplete(printerList);
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}
}
