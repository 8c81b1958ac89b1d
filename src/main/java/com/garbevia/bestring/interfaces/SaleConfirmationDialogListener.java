/*
 * The receipt choice comes as two values: printReceipt for paper, and a non-null emailAddress for
 * e-mail.
 */
package com.garbevia.bestring.interfaces;

/**
 * Receives the choice made in the sale confirmation dialog. The e-mail address is null unless an
 * e-mailed receipt was chosen.
 */
public interface SaleConfirmationDialogListener
{
	public void scdPositiveButtonClicked( boolean printReceipt, String emailAddress );

	public void scdNegativeButtonClicked();
}
