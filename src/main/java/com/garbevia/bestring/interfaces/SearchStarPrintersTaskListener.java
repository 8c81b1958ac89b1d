/*
 * Results come as an ArrayList of ReceiptPrinter, the same type the selection dialog hands back.
 */
package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.datamodel.ReceiptPrinter;

import java.util.ArrayList;

/**
 * Receives the receipt printers found by a printer search.
 */
public interface SearchStarPrintersTaskListener
{
	public void searchPrintersComplete( ArrayList<ReceiptPrinter> printers );
}
