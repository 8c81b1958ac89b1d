/*
 * Both callbacks carry the dialog instance, so a listener can compare it by reference with the
 * dialogs it opened. The entry arrives as an unparsed string.
 */
package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;

/**
 * Receives the entry of a single-field entry dialog, or its cancellation. The dialog is passed so
 * a listener that opens several of them can tell which one answered.
 */
public interface SingleFieldEntryDialogListener
{
	public void sfedPositiveButtonClicked( String fieldContents, SingleFieldEntryDialog dialog );

	public void sfedNegativeButtonClicked( SingleFieldEntryDialog dialog );
}
