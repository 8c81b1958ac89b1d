/*
 * The two positive overloads differ in how the receipt goes. One carries the print choice and an
 * address already known; the other only flags e-mail and leaves the address to be asked for later.
 */
package com.garbevia.bestring.interfaces;

import java.util.HashMap;

/**
 * Receives the choice made in the cash change calculator. The denomination counts are keyed by
 * names such as "d$20Count" or "qtrCount".
 */
public interface ChangeCalculatorDialogListener
{
	/**
	 * denominationCount maps each denomination name to its count, alongside the change due as a
	 * double.
	 */
	public void cpcdPositiveButtonClicked( boolean printReceipt, String emailAddress, HashMap<String, Integer> denominationCount, double changeDue );

	/** Called when an e-mailed receipt was chosen; the address is asked for afterwards. */
	public void cpcdPositiveButtonClicked( boolean emailReceipt, HashMap<String, Integer> denominationCount, double changeDue );

	public void cpcdNegativeButtonClicked();
}
