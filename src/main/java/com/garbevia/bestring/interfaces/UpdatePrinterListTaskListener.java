/*
 * Null means the search failed, while an empty array means it found no printers.
 */
package com.garbevia.bestring.interfaces;

/**
 * Receives the addresses of the network printers found, or null when the search failed.
 */
public interface UpdatePrinterListTaskListener
{
	public void printerListUpdate( String[] printerAddrs );
}
