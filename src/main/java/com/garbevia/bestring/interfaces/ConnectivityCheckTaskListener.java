/*
 * result is a boxed Long, so unboxing it throws if it is null.
 */
package com.garbevia.bestring.interfaces;

/**
 * Receives the network status bits found by ConnectivityCheckTask, and the message of an
 * unexpected exception (null when there was none).
 */
public interface ConnectivityCheckTaskListener
{
	public void ConnectivityCheckTaskComplete( Long result, String exceptionMessage );
}
