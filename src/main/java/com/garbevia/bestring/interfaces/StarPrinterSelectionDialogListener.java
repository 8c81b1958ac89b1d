/*
 * One callback carrying the chosen ReceiptPrinter, the same type a printer search reports.
 */
package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.datamodel.ReceiptPrinter;

/**
 * Receives the receipt printer chosen in the printer selection dialog.
 */
public interface StarPrinterSelectionDialogListener
{
	public void printerSelectionComplete( ReceiptPrinter printer );
}
