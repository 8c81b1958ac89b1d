/*
 * Pairs a merge command's destination tab with its source tabs and writes both as one XML document
 * built from each tab's own CloudTabInfo element.
 */
package com.garbevia.bestring.datamodel;

import java.util.ArrayList;

/**
 * The data of a cloud "merge" command: the tab that receives the items and the tabs merged into
 * it, which the cloud closes.
 */
public class CloudTabMergeRequest {

	private CloudTabInfo destination = null;
	private ArrayList<CloudTabInfo> sources = null;

	public CloudTabMergeRequest(CloudTabInfo destination, ArrayList<CloudTabInfo> sources) {
		this.destination = destination;
		// A null list becomes empty so the loop in toXMLString needs no check. A given list is
		// kept by reference, so later changes to it show in the output.
		this.sources = (sources != null) ? sources : new ArrayList<CloudTabInfo>();
	}

	/**
	 * The destination's CloudTabInfo inside Destination, then one CloudTabInfo per source tab
	 * inside Sources, in list order.
	 */
	public String toXMLString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<CloudTabMergeRequest>\n");
		sb.append("<Destination>\n");
		// Without a destination the Destination element is written empty.
		if (destination != null)
			sb.append(destination.toXMLString());
		sb.append("</Destination>\n");
		sb.append("<Sources>\n");
		for (CloudTabInfo source : sources)
			sb.append(source.toXMLString());
		sb.append("</Sources>\n");
		sb.append("</CloudTabMergeRequest>\n");
		return sb.toString();
	}
}
