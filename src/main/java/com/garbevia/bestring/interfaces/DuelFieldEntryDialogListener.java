/*
 * Both entries arrive as raw strings; parsing and checking them is up to the implementer.
 */
package com.garbevia.bestring.interfaces;

/**
 * Receives the two entries of a two-field entry dialog, or its cancellation.
 */
public interface DuelFieldEntryDialogListener
{
	public void dfedPositiveButtonClicked( String fieldContents1, String fieldContents2 );

	public void dfedNegativeButtonClicked();
}
