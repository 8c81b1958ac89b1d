/*
 * discountTab takes the percentage as a double; the other three actions carry no data.
 */
package com.garbevia.bestring.interfaces;

/**
 * Receives the action chosen in the tab modification dialog.
 */
public interface TabModificationListener
{
	public void tabModCancelled();

	public void gotoTabPayment();

	public void deleteTab();

	public void discountTab( double percentage );
}
