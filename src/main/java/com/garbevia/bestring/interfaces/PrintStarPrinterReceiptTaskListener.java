/*
 * The result is text, not a code, so callers show or compare it as it is.
 */
package com.garbevia.bestring.interfaces;

/**
 * Receives the result text of printing a receipt on the receipt printer.
 */
public interface PrintStarPrinterReceiptTaskListener
{
	public void printReceiptComplete( String result );
}
