package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

/**
 * CardIdentifier ~ this class provides storage for credit card identifier
 * information: last name, first name and last four digits of the card number.
 *
 */
public class CardIdentifier
{
	private FCSLogger logger = null;
	
	private String lastName = null;
	private String firstName = null;
	private String lastFour = null;
	
	/**
	 * Default constructor.
	 */
	public CardIdentifier()
	{
		logger = FCSLogger.getInstance();
	}
	
	/**
	 * XML constructor.
	 * 
	 * @param xmlString XML string data.
	 */
	public CardIdentifier(String xmlString)
	{
		// Each field is read from a child tag of the same name that toXMLString writes, so the
		// output can be read back in.
		logger = FCSLogger.getInstance();
		
		try
		{
			logger.method_entry_trace();
			
			XMLParser xmlParser = XMLParser.getInstance();
			
			// If a lookup throws, it and the fields after it stay null.
			lastName = xmlParser.getTagValue("LastName", xmlString, true);
			firstName = xmlParser.getTagValue("FirstName", xmlString, true);
			lastFour = xmlParser.getTagValue("LastFour", xmlString, true);
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	/**
	 * Main constructor.
	 * 
	 * @param lastN Last name on card.
	 * @param firstN First name on card.
	 * @param lFour Last four digits of client card number.
	 */
	public CardIdentifier(String lastN, String firstN, String lFour)
	{
		logger = FCSLogger.getInstance();
		
		lastName = lastN;
		firstName = firstN;
		lastFour = lFour;
	}

	/**
	 * Get client card last name.
	 * 
	 * @return Last name of card holder.
	 */
	public String getLastName()
	{
		return lastName;
	}

	/**
	 * Set client card last name.
	 * 
	 * @param lastName Last name of card holder.
	 */
	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	/**
	 * Get first name in card.
	 * 
	 * @return First name on card.
	 */
	public String getFirstName()
	{
		return firstName;
	}

	/**
	 * Set first name in card.
	 * 
	 * @param firstName First name on card.
	 */
	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	/**
	 * Get last four digits of client card number string.
	 * 
	 * @return Last four digits of client card number string.
	 */
	public String getLastFour()
	{
		return lastFour;
	}

	/**
	 * Set last four digits of client card number.
	 * 
	 * @param lastFour Last four digits of client card number.
	 */
	public void setLastFour(String lastFour)
	{
		this.lastFour = lastFour;
	}

	/**
	 * Generate an XML formatted string for this object.
	 * 
	 * @return XML formatted string with card identifier list info.
	 */
	public String toXMLString()
	{
		String xmlData = null;
		
		try
		{
			logger.method_entry_trace();
			
			// A null field is written as the text "null", because Java string concatenation turns
			// null into "null".
			String lastNameTag = "\t<LastName>" + lastName + "</LastName>\n";
			String firstNameTag = "\t<FirstName>" + firstName + "</FirstName>\n";
			String lastFourTag = "\t<LastFour>" + lastFour + "</LastFour>\n";
			
			// The tags are always written in this order: LastName, FirstName, LastFour.
			xmlData = "<CardIdentifier>\n" + lastNameTag + firstNameTag + lastFourTag + "</CardIdentifier>\n";
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
		
		return xmlData;
	}
}
