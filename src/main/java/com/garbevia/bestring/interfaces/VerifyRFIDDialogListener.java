/*
 * Shares cancelRFIDMode with TipDetailDialogListener, so one class can serve both dialogs.
 */
package com.garbevia.bestring.interfaces;

/**
 * Told when an RFID payment verified in the dialog is complete, or when RFID mode is cancelled.
 */
public interface VerifyRFIDDialogListener
{
	public void payWithRFIDComplete();

	public void cancelRFIDMode();
}
