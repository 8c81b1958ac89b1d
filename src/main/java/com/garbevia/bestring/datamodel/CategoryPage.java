/*
 * Pairs a page name with its product list. The list is kept as passed in, so changes the caller
 * makes to it show through getItems.
 */
package com.garbevia.bestring.datamodel;

import java.util.ArrayList;

/**
 * One named page of a product category: the products shown together on one button page, in the
 * order the product file lists them.
 */
public class CategoryPage {

	private String name = null;
	private ArrayList<ProductItem> items = null;

	public CategoryPage(String name, ArrayList<ProductItem> items) {
		this.name = name;
		this.items = items;
	}

	public String getName() {
		return name;
	}

	public ArrayList<ProductItem> getItems() {
		return items;
	}
}
