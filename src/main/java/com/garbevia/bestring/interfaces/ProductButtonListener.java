/*
 * One callback; the category's tax rate arrives as a double next to itemType.
 */
package com.garbevia.bestring.interfaces;

/**
 * Told when a custom product button is pressed, with the item type and the tax rate of its
 * category.
 */
public interface ProductButtonListener
{
	public void customButtonPressed( String itemType, double catTax );
}
