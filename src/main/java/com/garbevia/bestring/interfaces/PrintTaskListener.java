/*
 * A null message means success, so test for null first.
 */
package com.garbevia.bestring.interfaces;

/**
 * Receives the outcome of a print: null when it printed, otherwise a message for the user.
 */
public interface PrintTaskListener
{
	public void postPrinting( String message );
}
