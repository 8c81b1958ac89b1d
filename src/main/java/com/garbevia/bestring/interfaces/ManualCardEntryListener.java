/*
 * The typed card arrives already packed as EncryptedPaymentData, the type that
 * AuthTransactionAsyncTaskListener also receives.
 */
package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.datamodel.EncryptedPaymentData;

/**
 * Receives the card typed in the manual card entry dialog, or its cancellation.
 */
public interface ManualCardEntryListener
{
	public void mcePositiveButtonClicked( EncryptedPaymentData epd );

	public void mceNegativeButtonClicked();
}
