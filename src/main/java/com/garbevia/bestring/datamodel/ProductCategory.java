/*
 * Builds a menu category from its XML: the name first, then each Page in file order, with every
 * Item description resolved through ClientProducts to the ProductItem it names. Construction must
 * come after the product list is loaded, because lookups happen at once. A single unknown item
 * aborts the whole category.
 */
package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

import java.util.ArrayList;

/**
 * A category of the client product file, with its pages of products. In the file a category reads
 *
 * <pre>
 * &lt;Category&gt;
 *   &lt;CategoryName&gt;Beer&lt;/CategoryName&gt;
 *   &lt;Page&gt;
 *     &lt;PageName&gt;Domestic&lt;/PageName&gt;
 *     &lt;Item&gt;House Lager&lt;/Item&gt;
 *     &lt;Item&gt;Pale Ale&lt;/Item&gt;
 *   &lt;/Page&gt;
 * &lt;/Category&gt;
 * </pre>
 *
 * where each Item names, by its description, a product of the file's ItemList.
 */
public class ProductCategory {

	private FCSLogger logger = null;

	private String name = null;
	private ArrayList<CategoryPage> pages = null;

	/**
	 * Reads a category and looks its items up in clientProducts, whose items must already be
	 * loaded. A page naming an item the product list does not hold (for example one dropped as a
	 * duplicate SKU) throws NullPointerException, which the menu screens report as something
	 * missing or duplicated in the product file. The context is the one the file was loaded with.
	 */
	public ProductCategory(String xmlString, ClientProducts clientProducts, Context context) {
		logger = FCSLogger.getInstance();
		logger.method_entry_trace();

		XMLParser parser = XMLParser.getInstance();
		// A missing CategoryName leaves the name null, and an unknown-item error then reads
		// "Category 'null'".
		this.name = parser.getTagValue("CategoryName", xmlString, XMLParser.NO_ATTRIBUTES);
		this.pages = new ArrayList<CategoryPage>();

		ArrayList<String> pageStrings = parser.getTagValues("Page", xmlString, XMLParser.NO_ATTRIBUTES);
		if (pageStrings != null) {
			for (String pageString : pageStrings) {
				String pageName = parser.getTagValue("PageName", pageString, XMLParser.NO_ATTRIBUTES);
				// A page without a PageName gets an empty name rather than null, so it is still
				// added and can be named in the error text.
				if (pageName == null)
					pageName = "";

				ArrayList<ProductItem> pageItems = new ArrayList<ProductItem>();
				ArrayList<String> itemNames = parser.getTagValues("Item", pageString, XMLParser.NO_ATTRIBUTES);
				if (itemNames != null) {
					for (String itemName : itemNames) {
						// Item text is trimmed before lookup, so "<Item> Pale Ale </Item>" is
						// looked up as "Pale Ale".
						ProductItem item = clientProducts.getItem(itemName.trim());
						if (item == null)
							throw new NullPointerException("Category '" + this.name + "', page '" + pageName
									+ "' lists unknown item '" + itemName.trim() + "'");
						pageItems.add(item);
					}
				}
				// Pages are added even when they list no items, so an empty Page element still
				// yields a page with an empty item list.
				this.pages.add(new CategoryPage(pageName, pageItems));
			}
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * The pages in file order; empty, never null.
	 */
	public ArrayList<CategoryPage> getPages() {
		return pages;
	}
}
