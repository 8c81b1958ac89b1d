/*
 * The return code arrives boxed as a Long, next to its text message.
 */
package com.garbevia.bestring.interfaces;

/**
 * Receives the return code and message of a file synchronisation.
 */
public interface SyncTaskListener
{
	public void SyncTaskComplete( Long returnCode, String returnMessage );
}
