/*
 * Called on both success and failure, so implementers read ctar to tell them apart.
 */
package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.datamodel.CloudTabActionResponse;

/**
 * Receives the outcome of a cloud tab action once the server has answered or the post failed.
 */
public interface CloudTabActionTaskListener
{
	public void CloudTabActionComplete( CloudTabActionResponse ctar );
}
