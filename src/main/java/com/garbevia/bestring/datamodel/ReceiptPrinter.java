/*
 * Mutable holder for a printer's address, MAC address, model and status text, all null until set.
 * getPrinterName is the only logic, building the display name from the model and the address tail.
 */
package com.garbevia.bestring.datamodel;

/**
 * A network receipt printer found by a printer search or saved as the device's printer: its
 * address (the port name the printer library connects to), MAC address, model and last known
 * status text.
 */
public class ReceiptPrinter {

	private String ipAddress = null;
	private String printerMacAddress = null;
	private String printerModel = null;
	private String printerStatus = null;

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getPrinterMacAddress() {
		return printerMacAddress;
	}

	public void setPrinterMacAddress(String printerMacAddress) {
		this.printerMacAddress = printerMacAddress;
	}

	public String getPrinterModel() {
		return printerModel;
	}

	public void setPrinterModel(String printerModel) {
		this.printerModel = printerModel;
	}

	public String getPrinterStatus() {
		return printerStatus;
	}

	public void setPrinterStatus(String printerStatus) {
		this.printerStatus = printerStatus;
	}

	/**
	 * The name shown for the printer: its model and the last three characters of its address, the
	 * same tail the print errors name a printer by. Model "RP-80" at "TCP:192.168.1.105" gives
	 * "RP-80 - 105". Either part alone when the other is unknown, null when both are.
	 */
	public String getPrinterName() {
		String tail = null;
		if (ipAddress != null && ipAddress.length() > 0)
			tail = (ipAddress.length() > 3) ? ipAddress.substring(ipAddress.length() - 3) : ipAddress;

		if (printerModel != null && tail != null)
			return printerModel + " - " + tail;
		return (printerModel != null) ? printerModel : tail;
	}
}
