/*
 * cancelRFIDMode has the same signature as in VerifyRFIDDialogListener, so one class can implement
 * both.
 */
package com.garbevia.bestring.interfaces;

/**
 * Told when the tip detail dialog leaves RFID payment mode or when its payment complete dialog is
 * dismissed.
 */
public interface TipDetailDialogListener
{
	public void cancelRFIDMode();

	public void paymentCompleteDialogDismissed();
}
