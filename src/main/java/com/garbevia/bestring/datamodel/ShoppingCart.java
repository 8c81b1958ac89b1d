/*
 * Holds one process-wide cart as a list of ProductItemSummary rows, one per distinct ProductItem
 * as judged by equals. Registered ShoppingCartListener objects are told after adds, removes and
 * emptying. The list is null until the first add and again after emptyCart, so readers either
 * check for null or catch and log the failure. getItemSummaries sorts the live list by state and
 * description and puts a synthetic tax row at index 0, which the totals skip through isTax. The
 * totals count only items in states 5, 1 or 3 and round to two decimals.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.interfaces.ShoppingCartListener;
import com.garbevia.bestring.utilities.FCSLogger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ShoppingCart {

	private static ShoppingCart shoppingCartInstance = null;
	private ArrayList<ProductItemSummary> cartItems = null;
	private FCSLogger logger 						= null;
	private ArrayList<ShoppingCartListener> listeners = null;
	
	private ShoppingCart() {
		 
		 logger = FCSLogger.getInstance();
	}
	
	/**
	 * Creates the instance lazily on the first call and returns that same object afterwards.
	 */
	public static ShoppingCart getInstance() {
		if (shoppingCartInstance == null) {
			shoppingCartInstance = new ShoppingCart();
		}
		
		return shoppingCartInstance;
	}
	
	/**
	 * Scans for the first summary whose item equals newItem and adds a unit to it. With no match,
	 * or with a null or empty list, a new one-unit summary is appended. Listeners are notified on
	 * every call.
	 */
	public void addToCart(ProductItem newItem) {
		
		int i=0;
		boolean added = false;
		boolean done = false;
		if (cartItems != null) {
			if (cartItems.size() > 0) {
				while (!done) {
					ProductItemSummary pis = cartItems.get(i);
					if (pis.getProductItem().equals(newItem)) {
						done = true;
						added = done;
						pis.addItemToSummary(newItem);
					}
					
					i++;
					if (i >= cartItems.size())
						done = true;
				}
				
				if (!added) {
					ProductItemSummary pis = new ProductItemSummary(newItem);
					cartItems.add(pis);
				}
			}
			else {
				ProductItemSummary pis = new ProductItemSummary(newItem);
				cartItems.add(pis);
			}
			
		}
		else {
			cartItems = new ArrayList<ProductItemSummary>();
			ProductItemSummary pis = new ProductItemSummary(newItem);
			cartItems.add(pis);
		}
		
		notifyListeners();
		
	}
	
	/**
	 * Decrements the first matching summary and drops it once its count reaches zero. On an empty
	 * list get(0) throws, which is logged and skips the notification.
	 */
	public void removeFromCart(ProductItem item) {
		
		try {
			if (item != null && cartItems != null) {
				int i=0;
				Boolean done = false;
				Boolean added = false;
				
				while (!done) {
					ProductItemSummary pis = cartItems.get(i);
					if (pis.getProductItem().equals(item)) {
						done = true;
						pis.removeItemFromSummary(item);
						if (pis.getCount() == 0)
							cartItems.remove(pis);
					}
					
					i++;
					if (i >= cartItems.size())
						done = true;
				}
				
				notifyListeners();
			}
  		}
		catch (Exception e){
			logger.exception(null,e);
		}
		
	}
	
	/**
	 * Drops the list itself rather than clearing it, so later reads see null; listeners are told
	 * only if there was a list.
	 */
	public void emptyCart() {
		
		if (cartItems != null) {
			cartItems = null;
			notifyListeners();
		}
	}
	
	public boolean isEmpty() {
		boolean result = true;
		if (cartItems != null)
			if (cartItems.size() > 0)
				result = false;
		
		return result;
	}
	
	/**
	 * Expands each summary into one new ProductItem per unit, e.g. a count of 3 yields three
	 * entries. Returns null, not an empty list, when the cart has no rows.
	 */
	public ArrayList<ProductItem> getItems() {	
		ArrayList<ProductItem> pItems = null;
		
		if (cartItems != null) {
			if (cartItems.size() > 0) {
				pItems = new ArrayList<ProductItem>();
				for (ProductItemSummary piSum : cartItems) {
					for (int i=0; i < piSum.getCount(); i++) {
						ProductItem newItem = new ProductItem(piSum.getProductItem());
						pItems.add(newItem);
					}
				}
			}
		}
		return pItems;
	}
	
	/**
	 * Returns the live list, not a copy, so its size includes the tax row inserted by the sort.
	 */
	public ArrayList<ProductItemSummary> getItemSummaries() {
		
		sortShoppingCartList();	// sort them in state order so they're grouped.
		return cartItems;
	}
	
	/**
	 * Sums counts over every matching row. With a null list the loop throws, which is logged, and
	 * 0 is returned.
	 */
	public int getItemCount(ProductItem item) {
		
		int count = 0;
		
		try {
			logger.method_entry_trace();
			
			
		  	for(ProductItemSummary pi : cartItems) {
		   		if (pi.getProductItem().equals(item))
		   			count += pi.getCount();
		   	}	
		}
		catch (Exception e){
			logger.exception(null,e);
		}
		return count;
		
	}
	
	/**
	 * Counts units and adds row totals for non-tax items in states 5, 1 or 3, e.g. rows of 2 units
	 * totalling 21.6 and 1 unit totalling 5.0 give "3 Item(s),  $26.60". The pattern uses the
	 * default locale's symbols.
	 */
	public String getCartSummary() {
		String summary = "0 Item(s),  $0.00";
		
		try {
			
			if (cartItems != null) {
				StringBuilder	sb = new StringBuilder();
				int size = 0;
				double total = 0.00;
			  	for(ProductItemSummary pi : cartItems) {
			   		if (!pi.getProductItem().isTax() && (pi.getProductItem().getState() == 5
			   			|| pi.getProductItem().getState() == 1 
			   			|| pi.getProductItem().getState() == 3 )) {
			   			size += pi.getCount();
			   			total += pi.getTotal();
			   		}
			   	}
			   	sb.append(size);
			   	sb.append(" Item(s),  $");
			   	NumberFormat formatter = new DecimalFormat("##,##0.00");
				String s = formatter.format(total);
				
				sb.append(s);
			  	summary = sb.toString();
			}
		}
		catch (Exception e){
			logger.exception(null,e);
		}
		return summary;
	}
	
	public double getSubTotal() {
		 
		// round to two decimals in a form Double.valueOf can parse
		NumberFormat formatter = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
		// Unlike getTotalTax, tip items are excluded too. A null list makes the loop throw, which
		// is logged, and 0.0 is returned.
		double subTotal = 0.00;
		
		try {
		  	for(ProductItemSummary pi : cartItems) {
		   		if (!pi.getProductItem().isTax() && !pi.getProductItem().isTip() && (pi.getProductItem().getState() == 5
		   			|| pi.getProductItem().getState() == 1 
		   			|| pi.getProductItem().getState() == 3 ))
		   			subTotal += pi.getSubTotal();
		   	}
		}
		catch (Exception e) {
			logger.exception(null,e);
		}
		
		// Formatting then parsing rounds the sum, e.g. 12.346 becomes 12.35.
		return Double.valueOf(formatter.format(subTotal));
	}
	
	public double getTotalTax() {
		// round to two decimals in a form Double.valueOf can parse
		NumberFormat formatter = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
		double totalTax = 0.00;
		
		try {
			// Adds the tax of the same rows that getCartSummary counts, so tip rows are included
			// here.
			if (cartItems != null) {
			  	for(ProductItemSummary pi : cartItems) {
			   		if (!pi.getProductItem().isTax() && (pi.getProductItem().getState() == 5
			   			|| pi.getProductItem().getState() == 1
			   			|| pi.getProductItem().getState() == 3 ) )
			   			totalTax += pi.getTax();
			   	}
			}
		}
		catch (Exception e) {
			logger.exception(null,e);
		}
		return Double.valueOf(formatter.format(totalTax));
	}
	
	/**
	 * Duplicates are allowed, so a listener added twice is notified twice.
	 */
	public void addListener(ShoppingCartListener newListener ) {
		if (listeners == null)
			listeners = new ArrayList<ShoppingCartListener>();
		listeners.add(newListener);
	}
	
	/**
	 * Removes only the first entry that is the same object; equals is not consulted.
	 */
	public void removeListener(ShoppingCartListener existingListener ) {
		if (existingListener != null && listeners != null && listeners.size() > 0) {
			int i=0;
			Boolean done = false;
			while (!done) {
				ShoppingCartListener scl = listeners.get(i);
				if (scl == existingListener) {
					listeners.remove(i);
					done = true;
				}
				i++;
				if (i >= listeners.size())
					done = true;
			}
		}
	}
	
	/**
	 * Calls each listener synchronously, in registration order.
	 */
	private void notifyListeners() {
		if (listeners != null) {
			for (ShoppingCartListener scl : listeners) {
				scl.cartModified();
			}
		}
	}
	
	/**
	 * Matches on description and state only, so rows for the same product at different prices
	 * match. Returns the first match or null, and any failure is logged with null returned.
	 */
	private ProductItemSummary getItemSummary(ProductItem item, ArrayList<ProductItemSummary> piList) {
		
		ProductItemSummary itemSummary = null;
		try {
			if (piList != null) {
				if (piList.size() > 0) {
					int i=0;
					boolean done = false;
					while (!done) {
						ProductItemSummary pis = piList.get(i);
						// check for state + description but not price
						if (pis.getProductItem().getDescription().compareTo(item.getDescription()) == 0
								&& pis.getProductItem().getState() == item.getState()) {
							itemSummary = pis;
  							done = true;
						}
						
						i++;
						if (i >= piList.size())
							done = true;
					}
				}
			}
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
		return itemSummary;
	}
	
	
	/**
	 * Needs a non-empty list: with a null or empty one, get(0) throws, the failure is logged and
	 * nothing is sorted. Removing an isTax row at index 0 first keeps repeated calls from stacking
	 * tax rows, and because getTotalTax skips isTax rows, the old row stays out of the new sum.
	 */
	private void sortShoppingCartList() {
		
		try {
		
			ProductItemSummary firstItem = cartItems.get(0);
			if (firstItem.getProductItem().isTax())
				cartItems.remove(0);
			
		 	Collections.sort(cartItems, new Comparator<ProductItemSummary>() {

		 		@Override
		 		public int compare(ProductItemSummary s1, ProductItemSummary s2) {

		 			// Orders by ascending state, then by description, e.g. a state-1 row comes
		 			// before any state-3 row.
		 			int compDiff = s1.getProductItem().getState() -  s2.getProductItem().getState();
		 			
		 			if (compDiff == 0)
		 				compDiff = s1.getProductItem().getDescription().compareTo(s2.getProductItem().getDescription());

		 			return compDiff;
		 		}
		 	});
		  	
		 	// load tax
		 	ProductItem prodItem = new ProductItem();
		 	// The tax row carries the cart's total tax as its price; its own summary adds further
		 	// tax only if its state is 5 or 1.
		 	prodItem.setDescription("Total Tax: ");
		 	prodItem.setType("Tax"); 
		 	double tTax = getTotalTax();
		 	prodItem.setRegularPrice(tTax);
		 	prodItem.setSalePrice(tTax);
		 	ProductItemSummary taxItem = new ProductItemSummary(prodItem);
		 	// add tax to the top of the list
		 	cartItems.add(0, taxItem);
		} 
		catch (Exception e) {
			logger.exception(null, e);
		}
	}
}
