/*
 * itemType and catTax match the parameters of ProductButtonListener.customButtonPressed; only the
 * description and price come from the user.
 */
package com.garbevia.bestring.interfaces;

/**
 * Receives the name and price entered for a custom product, with the item type and tax rate the
 * dialog was opened with.
 */
public interface CustomProductDetailsDialogListener
{
	public void cpddPositiveButtonClicked( String productItemDesc, double productItemPrice, String itemType, double catTax );

	public void cpddNegativeButtonClicked();
}
