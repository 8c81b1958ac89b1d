/*
 * Keeps one shared, lazily created list of BarTab objects. The only operation on it is clearing
 * the whole list.
 */
package com.garbevia.bestring.datamodel;

import java.util.ArrayList;

/**
 * The bar tabs held in memory for the current client. Logging out of the product menu drops them
 * with removeAll; their files stay on disk.
 */
public class OpenTabs {

	private static OpenTabs instance = null;

	private final ArrayList<BarTab> tabs = new ArrayList<BarTab>();

	private OpenTabs() {
	}

	public static synchronized OpenTabs getInstance() {
		if (instance == null)
			instance = new OpenTabs();

		return instance;
	}

	public void removeAll() {
		tabs.clear();
	}
}
