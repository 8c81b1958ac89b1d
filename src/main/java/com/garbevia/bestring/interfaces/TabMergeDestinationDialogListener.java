/*
 * selectedTabIndex is a position in the list shown, not a tab id.
 */
package com.garbevia.bestring.interfaces;

/**
 * Receives the index of the tab chosen as merge destination, or the cancellation.
 */
public interface TabMergeDestinationDialogListener
{
	public void tmddPositiveButtonClicked( int selectedTabIndex );

	public void tmddNegativeButtonClicked();
}
