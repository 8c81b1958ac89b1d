/*
 * Aggregates one product line: a ProductItem held by this summary, plus a unit count and the
 * derived subtotal, tax and grand total. A summary is built from a single item, copied from
 * another summary, or rebuilt from the XML that toXMLString writes, so the tag names in the two
 * must stay in step. addItemToSummary, removeItemFromSummary and setCount (through calcTotal) each
 * end by setting total to subTotal plus tax. Failures inside the methods are logged rather than
 * thrown.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

public class ProductItemSummary {

	private int count 				= 0;
	private double subTotal			= 0.0;
	private double total			= 0.0;
	private double tax				= 0.0;
	
	private ProductItem pi 	= null;
	
	
	private FCSLogger logger  		= null;
	
	/**
	 * Starts at one unit and stores a new ProductItem built from prodItem rather than the caller's
	 * object.
	 */
	public ProductItemSummary(ProductItem prodItem) {
		logger = FCSLogger.getInstance();
		pi = new ProductItem(prodItem);
		count = 1;
		double tax = 0;
		// only items in state 5 or 1 are taxed
		if (prodItem.getState() == 5 || prodItem.getState() == 1)
			tax  = prodItem.getSalePrice()*(prodItem.getTaxRate()/100.0);
		
		this.tax = tax;
		
		subTotal = prodItem.getSalePrice();
		total	 = subTotal + tax;
			
	}
	
	// Copy ctor
	public ProductItemSummary(ProductItemSummary prodItemSum) {
		logger = FCSLogger.getInstance();
		this.pi = new ProductItem(prodItemSum.pi);
		this.count = prodItemSum.count;
		this.tax = prodItemSum.tax;
		this.subTotal = prodItemSum.subTotal;
		// Total is recomputed from the copied subTotal and tax instead of being copied.
		this.total = this.subTotal + this.tax;
	}
	
	/**
	 * Reads the ItemCount, SubTotal, Total, Tax and ProductItem tags. A null string leaves every
	 * field at its default, with pi null. A parse failure is logged, and fields read before it
	 * keep their values.
	 */
	public ProductItemSummary(String xmlString) {
		
		try {
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();
			XMLParser parser = XMLParser.getInstance();
			
			
			String summaryData = xmlString; 
			if (summaryData != null) {
				String itemCount = parser.getTagValue("ItemCount", summaryData, true);
				count = Integer.valueOf(itemCount);
				
				subTotal = Double.valueOf(parser.getTagValue("SubTotal", summaryData, true));
				String itemTotal = parser.getTagValue("Total", summaryData, true);
				total  = Double.valueOf(itemTotal);
				String itemTax = parser.getTagValue("Tax", summaryData, true);
				tax = Double.valueOf(itemTax);
				
				String prodItem = parser.getTagValue("ProductItem", summaryData, true);
				pi = new ProductItem(prodItem);
			}
		}
		catch (Exception e) {
			logger.exception(null,e);
		}
	}
	
	public ProductItem getProductItem() {
		
		return pi;
	}
	
	public int getCount() {
		return count;
	}
	
	public void setCount(int vCount)
	{
		count = vCount;
		calcTotal();
	}
	
	public double getSubTotal() {
		return subTotal;
	}
	
	public double getTotal() {
		return total;
	}
	
	public double getTax() {
		return tax;
	}
	
	public String getDescription() {
		// Prefixes the unit count, e.g. a count of 3 gives "(3) " followed by the item's
		// description.
		return "(" + count + ") " + pi.getDescription();
	}
	
	/**
	 * Rebuilds every amount from the stored unit price and rate: price 10.00, rate 8 and count 3
	 * give tax 2.4, subTotal 30.0 and total 32.4. Unlike the single-item constructor, it applies
	 * tax whatever the item's state.
	 */
	public double calcTotal() {
		try {
			logger.method_entry_trace();
			double tax = pi.getSalePrice()*(pi.getTaxRate()/100.0);
			this.tax = count * tax;
			this.subTotal = (count * pi.getSalePrice());
			total = this.subTotal + this.tax;	
		}
		catch (Exception e) {
			logger.exception(null,e);
		}
		return total;
	}
	
	/**
	 * Only a matching item changes the count, adding one unit's price and tax taken from the
	 * stored item; total is recomputed either way.
	 */
	public void addItemToSummary(ProductItem pItem) {
		try {
			if (pi.equals(pItem)) {
				this.count++;

				double tax = pi.getSalePrice()*(pi.getTaxRate()/100.0);
				this.tax += tax;
				this.subTotal += pi.getSalePrice();
			}
			total = this.subTotal + this.tax;
		}
		catch (Exception e){
			logger.exception(null,e);
		}
	}
	
	/**
	 * The count never drops below zero. subTotal is recomputed from the new count, while tax is
	 * reduced by one unit's amount using pItem's rate.
	 */
	public void removeItemFromSummary(ProductItem pItem) {
		try {
			logger.method_entry_trace();
			if (pi.equals(pItem)) {
				count--;
				if (count < 0)
					count = 0;
				
				double tax = pi.getSalePrice()*(pItem.getTaxRate()/100.0);
				this.tax -= tax;
				this.subTotal = (count * pi.getSalePrice());
			}
			total = this.subTotal + this.tax;
		}
		catch (Exception e){
			logger.exception(null,e);
		}
	}
	
	/**
	 * Taking a ProductItemSummary makes this an overload of Object.equals, so calls through an
	 * Object reference use the inherited identity check. A null argument throws inside the try,
	 * which is logged, and false is returned.
	 */
	public boolean equals(ProductItemSummary piSum) {
		boolean equates = false;
		try {
			logger.method_entry_trace();
			if (piSum.pi.equals(this.pi)) {
				equates = true;
			}
		}
		catch (Exception e) {
			logger.exception(null,e);
		}
		return equates;
	}
	
	/**
	 * Emits the tags the XML constructor reads. Returns null if building the string fails, e.g.
	 * when pi is null.
	 */
	public String toXMLString() {
		
		String summaryString = null;
		
		try {
			logger.method_entry_trace();
			String s = "<ItemCount>" + this.count + "</ItemCount>\n";
			String s1 = "<SubTotal>" + this.subTotal + "</SubTotal>\n";
			String s2 = "<Total>" + this.total + "</Total>\n";
			String s3 = "<Tax>" + this.tax + "</Tax>\n";
			
			summaryString = ("<ProductItemSummary>\n" + s + s1 + s2 + s3 + pi.toXMLString() + "\n</ProductItemSummary>\n");
		}
		catch (Exception e) {
			logger.exception(null,e);
		}
		return summaryString;
	}
}
