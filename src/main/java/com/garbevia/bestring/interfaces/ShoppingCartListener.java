/*
 * The call carries no details, so implementers read the cart again each time.
 */
package com.garbevia.bestring.interfaces;

/**
 * Told whenever the contents of a shopping cart or bar tab change.
 */
public interface ShoppingCartListener
{
	public void cartModified();
}
