/*
 * The dialog is passed so one listener can tell several progress dialogs apart and close the right
 * one.
 */
package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;

/**
 * Told when the cancel button of a progress indicator dialog is pressed.
 */
public interface ProgressIndicatorDialogListener
{
	public void pidCancelButtonClicked( ProgressIndicatorDialog pid );
}
