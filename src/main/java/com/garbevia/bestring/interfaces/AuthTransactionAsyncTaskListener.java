/*
 * Implementers must null-check epd before reading it, because only tab authorizations pass it.
 */
package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.datamodel.EncryptedPaymentData;

/**
 * Receives the server reply of an authorization. Tab authorizations also pass the payment data
 * that was authorized; other transactions pass null.
 */
public interface AuthTransactionAsyncTaskListener
{
	public void authComplete( String result, EncryptedPaymentData epd );
}
