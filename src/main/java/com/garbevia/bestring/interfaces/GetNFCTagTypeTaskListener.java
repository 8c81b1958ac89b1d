/*
 * Unlike the other callbacks, getTypeComplete returns a String to its caller.
 */
package com.garbevia.bestring.interfaces;

/**
 * Receives the type of the tag on the NFC reader: "Mifare", or the reader's answer as hex.
 */
public interface GetNFCTagTypeTaskListener
{
	public String getTypeComplete( String type );
}
