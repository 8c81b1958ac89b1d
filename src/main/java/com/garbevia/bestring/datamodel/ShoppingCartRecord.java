/*
 * Holds three values fixed by the constructor and only read afterwards. Nothing is derived here;
 * the caller builds the label and the price text.
 */
package com.garbevia.bestring.datamodel;

/**
 * One row of a tab's item list: a label such as "(3) House Red", the price text for its state and
 * the item the row stands for.
 */
public class ShoppingCartRecord {

	private String description = null;
	private String total = null;
	private ProductItem productItem = null;

	public ShoppingCartRecord(String description, String total, ProductItem productItem) {
		this.description = description;
		this.total = total;
		this.productItem = productItem;
	}

	public String getDescription() {
		return description;
	}

	public String getTotal() {
		return total;
	}

	public ProductItem getProductItem() {
		return productItem;
	}
}
