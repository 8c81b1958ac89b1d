/*
 * One callback carrying the status as text, to be shown or compared as it is.
 */
package com.garbevia.bestring.interfaces;

/**
 * Receives the status text of the receipt printer once the status check has finished.
 */
public interface CheckStarPrinterStatusListener
{
	public void checkStatusComplete( String status );
}
