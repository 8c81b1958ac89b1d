/*
 * Compare against "Fail" before treating the string as a UID.
 */
package com.garbevia.bestring.interfaces;

/**
 * Receives the UID read from the tag on the NFC reader, or "Fail" when it could not be read.
 */
public interface GetNFCUidTaskListener
{
	public void getUIDComplete( String uid );
}
