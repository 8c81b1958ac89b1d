/*
 * Mirrors SaleConfirmationDialogListener for credit sales; implementers check emailAddress for
 * null before sending.
 */
package com.garbevia.bestring.interfaces;

/**
 * Receives the choice made in the credit sale confirmation dialog. The e-mail address is null
 * unless an e-mailed receipt was chosen.
 */
public interface CreditConfirmationDialogListener
{
	public void ccdPositiveButtonClicked( boolean printReceipt, String emailAddress );

	public void ccdNegativeButtonClicked();
}
