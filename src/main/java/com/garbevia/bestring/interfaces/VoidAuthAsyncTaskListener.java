/*
 * The reply arrives as a raw string, which the implementer parses.
 */
package com.garbevia.bestring.interfaces;

/**
 * Receives the reply of a void authorization request.
 */
public interface VoidAuthAsyncTaskListener
{
	public void voidAuthComplete( String result );
}
