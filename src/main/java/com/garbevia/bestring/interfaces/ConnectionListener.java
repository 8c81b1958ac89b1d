/*
 * Implementers must switch to the UI thread before touching views, because the call arrives on the
 * checking thread.
 */
package com.garbevia.bestring.interfaces;

/**
 * Receives the network status of the periodic connection check whenever it is not good (the
 * values of GeneralUtilities.isOnline; 3, a good network, is not reported). It is called on the
 * checking thread, not the UI thread.
 */
public interface ConnectionListener
{
	public void connectionStatus( int status );
}
