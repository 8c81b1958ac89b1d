/*
 * Test message for null first; any other value is the error to show.
 */
package com.garbevia.bestring.interfaces;

/**
 * Receives the outcome of a transaction upload: null on success, otherwise the error message.
 */
public interface UploadTransactionTaskListener
{
	public void UploadTransactionTaskComplete( String message );
}
