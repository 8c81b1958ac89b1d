/*
 * Callback contract that receives a transaction-processing result as a string.
 */
package com.garbevia.bestring.interfaces;

public interface ProcessTransactionAsyncTaskListener 
{
	public void transactionProcessingComplete( String result );
}
