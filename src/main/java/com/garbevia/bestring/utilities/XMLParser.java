package com.garbevia.bestring.utilities;

import java.util.ArrayList;

/**
 * The functions of this object are to extract elements from XML strings. This
 * object is a singleton.
 * 
 */
public class XMLParser {

	private static XMLParser instance = null;

	protected XMLParser() {
		// Exists only to defeat instantiation.
	}

	/**
	 * These are inverted on purpose: true builds the exact "<tag>" form, false builds "<tag " and
	 * so matches only tags with attributes.
	 */
	public static final Boolean NO_ATTRIBUTES = true;
	public static final Boolean HAS_ATTRIBUTES = false;

	/**
	 * Returns an instance of this singleton. Creates the instance if needed.
	 * 
	 * @return The instance of this object
	 */
	public static XMLParser getInstance() {
		if (instance == null) {
			instance = new XMLParser();
		}
		return instance;
	}

	/**
	 * This method extracts the value contained within a XML tag. For example,
	 * consider this XML string:<br>
	 * <br>
	 * <order><br>
	 * <customer id='32'>value</customer><br>
	 * <zip>1234</zip><br>
	 * <date>01/31/2011</date><br>
	 * </order><br>
	 * <br>
	 * If you wanted just the value for element customer without the id
	 * attribute value. You use either tagName="customer", noAttributes=true
	 * (<customer>) and tagName="customer" , noAttributes=false (<customer)
	 * 
	 * @param tagName
	 *            The tag name
	 * @param xml
	 *            The xml string
	 * @param noAttributes
	 *            NO_ATTRIBUTES = TRUE means the tag will be composed as <tag>
	 *            and HAS_ATTRIBUTES = FALSE means the tag will composed as
	 *            <tag[space].
	 * @return The tag's value
	 */
	public String getTagValue(String tagName, String xml, Boolean noAttributes) {
		// Returns null when xml is null, when the opening tag is missing, or when no closing tag
		// follows it.
		String data = null;
		if (xml != null) {
			String tagBegin = null;
			if (noAttributes) {
				tagBegin = "<" + tagName + ">";
			} else {
				tagBegin = "<" + tagName + " ";
			}
			String tagEnd = "</" + tagName + ">";
			int firstPos = xml.indexOf(tagBegin);
			if (firstPos > -1) {
				// The value ends at the first closing tag after the opening one.
				int lastPos = xml.indexOf(tagEnd, firstPos);
				if (lastPos > -1) {
					// This moves past any attributes to the '>' that ends the opening tag. For
					// "<customer id='32'>value</customer>", '>' is at 17, so the value starts at
					// 18.
					firstPos = xml.indexOf(">", firstPos);
					if (firstPos > -1) {
						// The 1 is so that we can jump this character.
						firstPos++;
						data = xml.substring(firstPos, lastPos);
					}
				}
			}
		}
		return data;
	}

	/**
	 * This method extracts the value contained withina list of XML tags. For
	 * example, consider this XML string:<br>
	 * <br>
	 * <item id='1' >Rain Boots</item> <br>
	 * <item id='3' >3 Items</item> <br>
	 * <item id='5' >Crunchies</item> <br>
	 * <item id='3' >Hair Ties</item> <br>
	 * If you wanted all the values of the <item> tags you would call the method
	 * as follows: ArrayList<String> vals = getTagValues("item" , xml, HAS_ATTRIBUTES) and
	 * example of data returned is: {Rain Boots,3 Items,Crunchies,Hair Ties}
	 * 
	 * @param tagName
	 *            The tag name
	 * @param xml
	 *            The xml string
	 * @param noAttributes
	 *            NO_ATTRIBUTES = TRUE means the tag will be composed as <tag>
	 *            and HAS_ATTRIBUTES = FALSE means the tag will composed as
	 *            <tag[space].
	 * @return The list of values found
	 */
	public ArrayList<String> getTagValues(String tagName, String xml, Boolean noAttributes) {
		// Stays null, not an empty list, when no complete tag is found.
		ArrayList<String> data = null;
		if (xml != null) {
			String tagBegin = null;
			if (noAttributes) {
				tagBegin = "<" + tagName + ">";
			} else {
				tagBegin = "<" + tagName + " ";
			}
			String tagEnd = "</" + tagName + ">";
			int firstPos = xml.indexOf(tagBegin);
			while (firstPos > -1) {
				int lastPos = xml.indexOf(tagEnd, firstPos);
				if (lastPos > -1) {
					firstPos = xml.indexOf(">", firstPos);
					if (firstPos > -1) {
						// The 1 is so that we can jump this character.
						firstPos++;
						String val = xml.substring(firstPos, lastPos);
						if (data == null) {
							data = new ArrayList<String>();
						}
						data.add(val);
						// Searching resumes after the closing tag, so each value is collected once
						// and in document order.
						firstPos = xml.indexOf(tagBegin, lastPos);
					}
				} else {
					// No closing tag left, stop searching.
					break;
				}
			}
		}
		return data;
	}

}
