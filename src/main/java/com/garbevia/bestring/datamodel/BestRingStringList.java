package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

import java.util.ArrayList;

/**
 * Holds an ordered list of strings that toXMLString writes as <StringList> with one <String>
 * element per entry.
 */
public class BestRingStringList
{
	private FCSLogger logger = null;
	ArrayList<String> stringList = null;

	/**
	 * Default constructor.
	 */
	public BestRingStringList()
	{
		try
		{
			logger = FCSLogger.getInstance();
			
			logger.method_entry_trace();
			
			// The no-argument constructor always starts with an empty list.
			stringList = new ArrayList<String>();
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	/**
	 * Main constructor.
	 * 
	 * @param xmlString XML data string.
	 */
	public BestRingStringList(String xmlString)
	{
		try
		{
			logger = FCSLogger.getInstance();
			
			logger.method_entry_trace();
			
			XMLParser parser = XMLParser.getInstance();
			
			// Parse the tag elements in the XML.
			
			stringList = parser.getTagValues("String", xmlString, true);
			
			if (stringList == null) stringList = new ArrayList<String>();
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	/**
	 * Add new string to list.
	 * 
	 * @param newString New string to be added to list.
	 */
	public void addString(String newString)
	{
		stringList.add(newString);
	}
	
	/**
	 * Remove an existing string from the list.  If the string is not
	 * present then nothing happens.
	 * 
	 * @param oldString String to remove from the list.
	 */
	public void removeString(String oldString)
	{
		// Only the first entry equal to oldString is removed. Later duplicates stay in the list.
		boolean found = false;
		int index = 0;
		
		while (index < stringList.size() && !found)
		{
			if (stringList.get(index).compareTo(oldString) == 0)
			{
				found = true;
			}
			
			index++;
		}
		
		if (found)
		{
			// index was advanced past the matching element.
			
			stringList.remove(index - 1);
		}
	}
	
	/**
	 * Generate an XML formatted string for this object.
	 * 
	 * @return XML formatted string with string list info.
	 */
	public String toXMLString()
	{
		String xmlString = null;
		
		try
		{
			logger.method_entry_trace();
			
			StringBuilder sb = new StringBuilder();
			
			sb.append("<StringList>\n");
			
			for (String s : stringList)
			{
				// Each entry is written as it is, with no escaping.
				sb.append("\t<String>" + s + "</String>\n");
			}
			
			sb.append("</StringList>\n");
		
			xmlString = sb.toString();
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
		
		return xmlString;
	}
}
