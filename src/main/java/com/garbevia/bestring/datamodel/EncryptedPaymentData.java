/*
 * Holds one payment card's details, keeping the names, number, expiry, email and raw track data
 * only as encrypted bytes and decrypting them again on each getter call. Data arrives in one of
 * three ways: a raw magnetic-stripe string, explicit number, name and expiry values, or an XML
 * string read by parseFromXMLString after the no-argument constructor. The stripe path first runs
 * validatePaymentString to set the track bits and bankCard, then runs processPaymentData to pull
 * out the number, name, expiry and service-code flags. Both the stripe path and the explicit-value
 * path go through processNumberData, which sets the card type, the encrypted number and the Luhn
 * result. canUsePaymentData, unusableCard and hasCardExpired combine these decrypted values and
 * flags into usability checks, and pciComply cuts the stored data down before it is saved.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class EncryptedPaymentData
{
	/**
	 * Card type values that processNumberData assigns from the leading digits; toXMLString writes
	 * them to the CardType tag.
	 */
	public static final String VISA_CARD = "visa";
	public static final String MASTER_CARD = "mc";
	public static final String AMEX_CARD = "amex";
	public static final String DISCOVER_CARD = "discover";
	
	/**
	 * Bit flags that validatePaymentString ORs into trackStatus; goodCardRead needs bits 1 and 2
	 * together (value 3), so a status of 7 counts as a good read and a status of 5 does not.
	 */
	public static final int TRACK_ONE_GOOD = 0x0001;
	public static final int TRACK_TWO_GOOD = 0x0002;
	public static final int TRACK_THREE_GOOD = 0x0004;

	/**
	 * Holds the whole raw stripe string, encrypted; toXMLString writes it only while cardPresent
	 * is true, and pciComply drops it.
	 */
	private byte [] encryptedFullPaymentString = null;
	private byte [] encryptedFirstName = null;
	private byte [] encryptedLastName = null;
	private byte [] encryptedNumber = null;
	/**
	 * Stored as YYMM; the expiration getters also accept a six-character YYYYMM value and return
	 * null for any other length.
	 */
	private byte [] encryptedExpiration = null;
	private byte [] encryptedEmailAddress = null;
	/**
	 * Holds number, name and expiry in one encrypted string; the constructor form is
	 * "number:name:MM/YY" and the stripe form is "number : last,first : YYMM", so the two layouts
	 * differ.
	 */
	private byte [] encryptedNNE = null;
	private String cardType = null;
	private String countryCode = null;
	private String authorizationCode = null;
	/**
	 * Zero means no service code was read; toXMLString then leaves the ServiceCode tag out.
	 */
	private int serviceCode = 0;
	/**
	 * Bit set of TRACK_*_GOOD values; validatePaymentString resets it to 0 before each check.
	 */
	private int trackStatus = 0;
	/**
	 * Holds the raw Luhn digit sum from the last validateCardNumber call, not its remainder, so a
	 * valid number can give 70.
	 */
	private int luhnModulo10 = 0;
	
	/**
	 * Set only when track 1 begins "%B" or by the number/name/expiry constructor, so XML parsed
	 * without a RawCardData tag leaves it false and canUsePaymentData then returns false.
	 */
	private boolean bankCard = false;
	private boolean cardPresent = false;
	
	// Service Codes
	private boolean hasCountryCode = false;
	/**
	 * These service-code flags are set only by processPaymentData and read by unusableCard and
	 * toDebugString; they are not written to or read from XML, so a parsed object always has them
	 * false.
	 */
	private boolean requiresPIN = false;
	private boolean ATMCard = false;
	private boolean testCard = false;
	private boolean noCash = false;  // Cash not accepted
	private boolean cashOnly = false;
	
	private boolean goodData = false;
	private boolean validCardNumber = false;
	private boolean pciCompliant = false;
	
	/**
	 * Every encrypt and decrypt call in this class goes through this instance and passes 1 as the
	 * second argument.
	 */
	private EncryptionUtilities eu = null;
	
	private FCSLogger logger = null;

	/**
	 * parseFromXMLString relies on the logger and eu set here; apart from those two, every field
	 * keeps its default.
	 */
	public EncryptedPaymentData()
	{
		logger  = FCSLogger.getInstance();
		
		try
		{
			logger.method_entry_trace();
			eu = new EncryptionUtilities();
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
	} //end of constructor

	/**
	 * Order matters here: validatePaymentString sets bankCard and trackStatus, and
	 * processPaymentData runs only for bank cards. processPaymentData then sets cardPresent to
	 * true on its own, so clearing cardPresent here only lasts for non-bank data.
	 */
	public EncryptedPaymentData(String paymentString)
	{
		logger  = FCSLogger.getInstance();
		
		logger.method_entry_trace();
		
		eu = new EncryptionUtilities();
		
		// validatePaymentString has no try block and this constructor does not catch, so a null
		// paymentString throws to the caller.
		validatePaymentString(paymentString);
		
		if (!goodCardRead()) cardPresent = false;
		
		if (isBankCard()) processPaymentData(paymentString);		
		
	} //end of constructor

	public EncryptedPaymentData(String ccNumber, String cardName, String cardExpiryMonth, String cardExpiryYear)
	{
		logger  = FCSLogger.getInstance();
		
		// Any failure below is logged and swallowed, so the object may be only partly filled.
		try
		{
			logger.method_entry_trace();
			
			eu = new EncryptionUtilities();
			
			// processNumberData rejects input that is not all digits or not 13 to 19 characters
			// long; if it does, no name, expiry or bankCard is set.
			if (processNumberData(ccNumber))
			{
				
				// Create encrypted Number/Name/Expiration string
				String nne = ccNumber + ":" + cardName + ":" + cardExpiryMonth + "/" + cardExpiryYear;
				// Name and expiry are concatenated as given, before any validation of the month or
				// year.
				encryptedNNE = eu.encrypt(nne.getBytes("UTF8"),1);
				
				bankCard = true;
				// Expects a two-digit month and a two-digit year; month "07" with year "25" gives
				// "0725", but month "7" gives "725", whose first two characters "72" fail the
				// month check, so no expiration is stored.
				String expiry = cardExpiryMonth + cardExpiryYear;
				
				int month = Integer.valueOf(expiry.substring(0, 2));
				
				if (month > 0 && month < 13)
				{
					int year = Integer.valueOf(expiry.substring(2,4));
					
					if (year > 0)
					{
						// Swaps to YYMM, so "0725" becomes "2507", matching the stripe layout that
						// the expiration getters parse.
						String expiration = expiry.substring(2,4) + expiry.substring(0,2);

						encryptedExpiration = eu.encrypt(expiration.getBytes("UTF8"),1);
					}
				}
				
				// Splits on the last space, so "A B C" gives first name "A B" and last name "C"; a
				// trailing space leaves the last name empty, and then neither name is stored.
				int nameSeparatorPos = cardName.lastIndexOf(" ");
				
				String firstName, lastName;
				
				if (nameSeparatorPos > -1)
				{
					firstName = cardName.substring(0,nameSeparatorPos);
					lastName  = cardName.substring(nameSeparatorPos + 1, cardName.length());
					
					if (firstName != null && lastName != null)
					if (firstName.length() > 0 && lastName.length() > 0)
					{		
						encryptedFirstName = eu.encrypt(firstName.getBytes("UTF8"),1);
						
						encryptedLastName = eu.encrypt(lastName.getBytes("UTF8"),1);
					}
				}
				else
				{
					// A name without a space becomes the last name, and the first name is set to a
					// single space so that both name fields still exist for toXMLString.
					lastName = cardName;
					firstName = " ";
					
					if (firstName != null && lastName != null)
					{		
					
						encryptedFirstName = eu.encrypt(firstName.getBytes("UTF8"), 1);
					
						encryptedLastName = eu.encrypt(lastName.getBytes("UTF8"), 1);
					}
				}				
			}
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}
		
	} //end of constructor

	/**
	 * Reads the tags written by toXMLString. The values stay in their encrypted text form and are
	 * only converted back to bytes, except AuthorizationCode, ServiceCode, CardType and
	 * PCICompliant, which are plain.
	 */
	public void parseFromXMLString(String xmlString)
	{
		try
		{
			logger.method_entry_trace();
			
			XMLParser parser = XMLParser.getInstance();
			
			String cardData = parser.getTagValue("RawCardData", xmlString, true);
			String cardNumber = parser.getTagValue("CardNumber", xmlString, true);
			String lastName = parser.getTagValue("LastName", xmlString, true);
			String firstName = parser.getTagValue("FirstName", xmlString, true);
			String expiration = parser.getTagValue("Expiration", xmlString, true);
			String serviceCodeString = parser.getTagValue("ServiceCode", xmlString, true);
			this.authorizationCode = parser.getTagValue("AuthorizationCode", xmlString, true);
			String emailAddress = parser.getTagValue("EmailAddress", xmlString, true);
			String bPciCompliant = parser.getTagValue("PCICompliant", xmlString, true);
			
			// Accepts "yes" or "true" in any letter case; any other value, or a missing tag,
			// leaves pciCompliant unchanged.
			if (bPciCompliant != null)
			{
				if (bPciCompliant.toLowerCase().compareTo("yes") == 0) pciCompliant = true;
				if (bPciCompliant.toLowerCase().compareTo("true") == 0) pciCompliant = true;
			}
			
			if (cardData != null)
			{
				// Load Encrypted Track Data
				cardPresent = true;
				
				encryptedFullPaymentString = GeneralUtilities.stringToByteArray(cardData);
				
				// Decrypts the stored track data and rechecks it, which also restores bankCard
				// from the "%B" prefix and rebuilds trackStatus.
				validatePaymentString(getRawCardData());
				
				if (!goodCardRead()) cardPresent = false;
			}
			
			if (cardNumber != null) encryptedNumber = GeneralUtilities.stringToByteArray(cardNumber);
			
			// Recomputes the Luhn result from the decrypted number instead of trusting any stored
			// flag.
			if (cardNumber != null) validCardNumber = this.validateCardNumber(getNumber());
			
			if (lastName != null) encryptedLastName = GeneralUtilities.stringToByteArray(lastName);
			
			if (firstName != null) encryptedFirstName = GeneralUtilities.stringToByteArray(firstName);
			
			if (expiration != null) encryptedExpiration = GeneralUtilities.stringToByteArray(expiration);
			
			// A non-numeric ServiceCode throws NumberFormatException, which the catch below
			// swallows, so CardType and EmailAddress are then never loaded.
			if (serviceCodeString != null) this.serviceCode = Integer.valueOf(serviceCodeString);
			
			// Taken exactly as sent; it stays null when the tag is absent, and toXMLString then
			// returns null.
			this.cardType = parser.getTagValue("CardType", xmlString, true);
			
			if (emailAddress != null) encryptedEmailAddress = GeneralUtilities.stringToByteArray(emailAddress);
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	/**
	 * Returns null when no first name is stored, and the text "NULL" when decryption fails.
	 */
	public String getFirstName() throws UnsupportedEncodingException
	{
		String result = null;
		
		try
		{
			if (encryptedFirstName != null)
			{
				byte [] fnData = eu.decrypt(encryptedFirstName,1);
				result = new String(fnData,"UTF8");
			}
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
			result = "NULL";
		}//end of catch block
		
		return result;
		
	} //end of getFirstName method
	
	/**
	 * Same pattern as getFirstName: null when nothing is stored, "NULL" on failure.
	 */
	public String getLastName() throws UnsupportedEncodingException
	{
		String result = null;
		
		try
		{
			if (encryptedLastName != null)
			{
				byte [] fnData = eu.decrypt(encryptedLastName,1);
				result = new String(fnData,"UTF8");
			}
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
			result = "NULL";
		}//end of catch block
		
		return result;
		
	} //end of getLastName method
	
	/**
	 * Returns null when no number is stored. On failure it returns sixteen zeros, a value that
	 * canUsePaymentData explicitly rejects.
	 */
	public String getNumber() throws UnsupportedEncodingException
	{
		String result = null;
		
		try
		{
			if (encryptedNumber != null)
			{
				byte [] fnData = eu.decrypt(encryptedNumber,1);
				result = new String(fnData,"UTF8");
			}
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
			result = "0000000000000000";
		}//end of catch block
		
		return result;
		
	} //end of getNumber method
	
	/**
	 * Masks all but the last four digits, so a 16-digit number ending 3456 gives twelve X's
	 * followed by 3456. A number shorter than four characters throws inside the try and yields the
	 * all-zero fallback.
	 */
	public String getDisplayNumber() throws UnsupportedEncodingException
	{
		String result = null;
		
		try
		{
			if (encryptedNumber != null)
			{
				byte [] fnData = eu.decrypt(encryptedNumber,1);
				String decNumber = new String(fnData,"UTF8");

				int nLen = decNumber.length();
				
				StringBuilder sb = new StringBuilder();
				
				for (int i = 0; i < nLen - 4; i++)
				{
					sb.append("X");
				}
				
				sb.append(decNumber.substring(nLen - 4, nLen));
				
				result = sb.toString();
			}
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
			result = "0000000000000000";
		}//end of catch block
		
		return result;
		
	} //end of getDisplayNumber method
	
	/**
	 * A number shorter than four characters throws inside the try and gives "0000"; an absent
	 * number gives null.
	 */
	public String getLastFour() throws UnsupportedEncodingException
	{
		String result = null;
		
		if (encryptedNumber != null)
		{
			try
			{
				byte [] fnData = eu.decrypt(encryptedNumber,1);			
				String fullEN = new String(fnData,"UTF8");
				
				int length = fullEN.length();
				
				result = fullEN.substring(length - 4,length);
			}//end of try block
			catch (Exception e)
			{
				logger.exception(null, e);
				result = "0000";
			}//end of catch block
		}
		
		return result;
		
	} //end of getLastFour method
	
	/**
	 * For YYMM "2507" this returns "25", and for YYYYMM "202507" it returns "2025". Any other
	 * length gives null, which makes canUsePaymentData reject the card.
	 */
	public String getExpirationYear()
	{
		String result = null;
		
		try
		{
			if (encryptedExpiration != null)
			{
				byte [] fnData = eu.decrypt(encryptedExpiration,1);				
				String unencExpiration = new String(fnData,"UTF8");
				
				if (unencExpiration.length() == 4) 
				{
					result = unencExpiration.substring(0,2);
				}
				else if (unencExpiration.length() == 6)
				{
					result = unencExpiration.substring(0,4);
				}
			}
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
			result = "00";
		}//end of catch block
		
		return result;
		
	} //end of getExpirationYear method
	
	/**
	 * Uses the same length rule as getExpirationYear: "2507" gives "07", and "202507" gives "07".
	 */
	public String getExpirationMonth() throws UnsupportedEncodingException
	{
		String result = null;
		
		try
		{
			if (encryptedExpiration != null)
			{
				byte [] fnData = eu.decrypt(encryptedExpiration,1);
				String unencExpiration = new String(fnData,"UTF8");
				
				if (unencExpiration.length() == 4) 
				{
					result = unencExpiration.substring(2,4);
				}
				else if (unencExpiration.length() == 6)
				{
					result = unencExpiration.substring(4,6);
				}
			}
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
			result = "00";
		}//end of catch block
		
		return result;
		
	} //end of getExpirationMonth method
	
	public String getEmailAddress() throws UnsupportedEncodingException
	{
		String result = null;
		
		try
		{
			if (this.encryptedEmailAddress != null)
			{
				byte [] fnData = eu.decrypt(encryptedEmailAddress,1);
				result = new String(fnData,"UTF8");
			}
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
			result = "NULL";
		}//end of catch block
		
		return result;
		
	} //end of getEmailAddress method
	
	/**
	 * A null address is ignored, so it never clears an email that is already stored.
	 */
	public void setEmailAddress(String address) throws UnsupportedEncodingException
	{
		if (address != null)
		{
			encryptedEmailAddress = eu.encrypt(address.getBytes("UTF8"),1);
		}
	}
	
	public String getCardType()
	{
		return this.cardType;
	}
	
	/**
	 * The failure text contains no '%', ';' or '+', so passing it to validatePaymentString finds
	 * no tracks.
	 */
	public String getRawCardData() throws UnsupportedEncodingException
	{
		String result = null;
		
		try
		{
			if (encryptedFullPaymentString != null)
			{
				byte [] rcData = eu.decrypt(encryptedFullPaymentString,1);
				result = new String(rcData,"UTF8");
			}
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
			result = "NO RAW CARD DATA";
		}//end of catch block
		
		return result;
		
	} //end of getRawCardData method
	
	public String getAuthorizationCode()
	{
		return this.authorizationCode;
	}
	
	public void setAuthorizationCode(String authorizationCode) 
	{
		this.authorizationCode = authorizationCode;
	}
	
	/**
	 * Returns track 1 up to and including the first '?', for example "%B...^...^...?" from the
	 * start of the raw string. If no raw data is stored, the null string throws inside the try and
	 * this returns null.
	 */
	public String getTrack1Data()
	{
		String trackData = null;
		
		try
		{
			logger.method_entry_trace();
			
			String rawCardDataString = getRawCardData();
			
			int seperator1Pos = rawCardDataString.indexOf("?");
			
			if (seperator1Pos > -1)
			{
				seperator1Pos++;
				trackData = rawCardDataString.substring(0, seperator1Pos);
			}
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return trackData;
		
	} //end of getTrack1Data method
	
	/**
	 * Returns the text after the first '?' through the second '?' inclusive, which is normally the
	 * ';'-prefixed track 2; it returns null if there are fewer than two '?' characters.
	 */
	public String getTrack2Data()
	{
		String trackData = null;
		
		try
		{
			logger.method_entry_trace();
			
			String rawCardDataString = getRawCardData();
			
			int seperator1Pos = rawCardDataString.indexOf("?");
			
			if (seperator1Pos > -1)
			{
				seperator1Pos++;
				int seperator2Pos = rawCardDataString.indexOf("?",seperator1Pos);
				
				if (seperator2Pos > -1)
				{
					seperator2Pos++;
					trackData = rawCardDataString.substring(seperator1Pos, seperator2Pos);
				}
			}
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return trackData;
		
	} //end of getTrack2Data method
	
	/**
	 * A missing year or month, or a non-numeric one, counts as not expired.
	 */
	public boolean hasCardExpired()
	{
		boolean expired = false;
		
		try
		{
			String ey = getExpirationYear();
			String em = getExpirationMonth();
				
			if (ey != null && em != null)
			{
				int cardExpirationYear = Integer.valueOf(ey);
				int cardExpirationMonth = Integer.valueOf(em);
				
				// Two-digit years pivot at 60: 25 becomes 2025, 61 becomes 1961, and exactly 60
				// becomes 2060.
				if (cardExpirationYear < 100)
				{
					if (cardExpirationYear > 60)
					{
						cardExpirationYear += 1900;
					}
					else
					{
						cardExpirationYear += 2000;
					}
				}
				
				Calendar cal = Calendar.getInstance();
				
				int nowYear = cal.get(Calendar.YEAR);
				// Calendar.MONTH counts from 0, hence the +1 below. A card expiring in the current
				// month and year is still valid; it expires only once the month has passed.
				int nowMonth = cal.get(Calendar.MONTH);
				
				if (cardExpirationYear < nowYear)
				{
					expired = true;
				}
				else if (cardExpirationYear == nowYear)
				{
					if (cardExpirationMonth < (nowMonth+1))
					{
						expired = true;
					}
				}
			}//end of if expiry fields are NOT null
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return expired;	
		
	} //end of hasCardExpired method
	
	/**
	 * Delegates to the DeclinedCardList singleton, passing this object; any exception counts as
	 * not declined.
	 */
	public boolean hasCardBeenDeclined()
	{
		boolean declined = false;
		
		try
		{
			logger.method_entry_trace();
			
			DeclinedCardList dcl = DeclinedCardList.getInstance();
			declined = dcl.hasCardBeenDeclined(this);
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return declined;
		
	} //end of hasCardBeenDeclined method

	public boolean isBankCard()
	{
		return bankCard;
	}
	
	public boolean isValidNumber()
	{
		return validCardNumber;
	}
	
	public boolean isPCICompliant()
	{
		return pciCompliant;
	}
	
	/**
	 * Both track 1 and track 2 must have passed validatePaymentString; track 3 is ignored.
	 */
	public boolean goodCardRead()
	{
		boolean goodRead = false;
		
		int tracks = EncryptedPaymentData.TRACK_ONE_GOOD | EncryptedPaymentData.TRACK_TWO_GOOD;
		
		if ((trackStatus & tracks) == tracks) goodRead = true;
		
		return goodRead;
	}
	
	public boolean cardPresent()
	{
		return cardPresent;
	}
	
	public void setCardNotPresent()
	{
		cardPresent = false;
	}
	
	public int getServiceCode()
	{
		return this.serviceCode;
	}
	
	public int getLuhnSum()
	{
		return luhnModulo10;
	}
	
	/**
	 * Uses non-short-circuit OR, so isTestNumber always decrypts and compares the number, even
	 * when a flag is already true.
	 */
	public boolean unusableCard()
	{
		boolean unusable = false;
		
		try
		{
			unusable =  ATMCard | requiresPIN | testCard | this.isTestNumber();
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return unusable;
		
	} //end of unusableCard method
	
	/**
	 * Both branches apply the same tests: a number of at least 12 characters that is not the
	 * all-zero fallback, a non-empty last name, and a year and month present. The result is then
	 * bankCard, and not expired, and a valid Luhn result. The first branch is taken when raw track
	 * data exists, and the second when only a number exists.
	 */
	public boolean canUsePaymentData()
	{
		boolean usable = false;
		
		try
		{
			logger.method_entry_trace();
			
			if (encryptedFullPaymentString != null)
			{
				if (getNumber() != null && getNumber().length() >= 12)
				{
					if (getNumber().compareTo("0000000000000000") != 0)
					{
						if (getLastName() != null && getLastName().length() > 0)
						{
							if (getExpirationYear() != null && getExpirationYear().length() > 0)
							{
								if (getExpirationMonth() != null && getExpirationMonth().length() > 0)
								{
									usable = this.bankCard;
									
									usable &= !hasCardExpired();
									
									usable &= validCardNumber;
								}
							}
						}
					}
				}
			}
			else if (encryptedNumber != null && getNumber() != null && getNumber().length() >= 12)
			{
				if (getNumber().compareTo("0000000000000000") != 0)
				{
					if (getLastName() != null && getLastName().length() > 0)
					{
						if (getExpirationYear() != null && getExpirationYear().length() > 0)
						{
							if (getExpirationMonth() != null && getExpirationMonth().length() > 0)
							{
								usable = this.bankCard;
								
								usable &= !hasCardExpired();
								
								usable &= validCardNumber;
							}
						}
					}
				}
			}
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return usable;
		
	} //end of canUsePaymentData method
	
	/**
	 * Always drops the first name, raw track data and combined NNE. Only on the first call does it
	 * replace the number with its last four digits and clear cardPresent; the last name, expiry
	 * and email are kept.
	 */
	public void pciComply()
	{
		try
		{
			logger.method_entry_trace();
			
			encryptedFirstName = null;
			encryptedFullPaymentString = null;
			
			encryptedNNE = null;
			
			if (!pciCompliant)	
			{
				String cardNumber = getNumber();
				
				if (cardNumber != null && cardNumber.length() >= 4)
				{
					cardNumber = cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
					
					// This uses the String overload of encrypt and converts its text form back to
					// bytes, unlike the byte-based calls elsewhere.
					encryptedNumber = GeneralUtilities.stringToByteArray(eu.encrypt(cardNumber,1));
				}
			
				pciCompliant = true;
				cardPresent = false;
			}//end of if card isn't already compliant
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
	} //end of pciComply method
	
	/**
	 * Compares the decrypted number, year and month only; names and card type are ignored. This
	 * overloads rather than overrides Object.equals, so it runs only when the argument's static
	 * type is EncryptedPaymentData. Any exception, including a null field, gives false.
	 */
	public boolean equals(EncryptedPaymentData compEPD)
	{
		boolean equal = false;
		
		try
		{
			logger.method_entry_trace();
			
			// Compare Card Number, Expiration Year and Expiration Month
			
			if (this.getNumber().compareTo(compEPD.getNumber()) == 0)
			{
				if (getExpirationYear().compareTo(compEPD.getExpirationYear()) == 0)
				{
					if (getExpirationMonth().compareTo(compEPD.getExpirationMonth()) == 0)
					{
						equal = true;
					}
				}
			}
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return equal;
		
	} //end of equals method
	
	public String getEncryptedCardDataAsString()
	{
		String eString = null;
		
		try
		{
			if (this.encryptedNumber != null)
			{
				eString = GeneralUtilities.byteArrayToString(encryptedFullPaymentString);
			}
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return eString;
	}
	
	/**
	 * Each of these AsString methods converts the stored encrypted bytes to text with
	 * GeneralUtilities; parseFromXMLString reverses this with stringToByteArray. Each returns null
	 * when its field is absent.
	 */
	public String getEncryptedCardNumberAsString()
	{
		String eString = null;
		
		try
		{
			if (this.encryptedNumber != null)
			{
				eString = GeneralUtilities.byteArrayToString(encryptedNumber);
			}
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return eString;
	}
	
	public String getEncryptedLastNameAsString()
	{
		String eString = null;
		
		try
		{
			if (this.encryptedLastName != null)
			{
				eString = GeneralUtilities.byteArrayToString(encryptedLastName);
			}
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return eString;
	}
	
	public String getEncryptedFirstNameAsString()
	{
		String eString = null;
		
		try
		{
			if (this.encryptedFirstName != null)
			{
				eString = GeneralUtilities.byteArrayToString(encryptedFirstName);
			}
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return eString;
	}
	
	public String getEncryptedExpirationAsString()
	{
		String eString = null;
		
		try
		{
			if (this.encryptedExpiration != null)
			{
				eString = GeneralUtilities.byteArrayToString(encryptedExpiration);
			}
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return eString;
	}
	
	public String getEncryptedEmailAddressAsString()
	{
		String eString = null;
		
		try
		{
			if (this.encryptedEmailAddress != null)
			{
				eString = GeneralUtilities.byteArrayToString(encryptedEmailAddress);
			}
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return eString;
	}
	
	/**
	 * Not written by toXMLString, so the combined value does not survive an XML round trip.
	 */
	public String getEncryptedNNE()
	{
		String eString = null;
		
		try
		{
			if (this.encryptedNNE != null)
			{
				eString = GeneralUtilities.byteArrayToString(encryptedNNE);
			}
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return eString;
	}
	
	/**
	 * Builds the XML that parseFromXMLString reads back. Encrypted fields appear in their text
	 * form, while service code, card type, authorization code and the PCI flag appear in plain
	 * text.
	 */
	public String toXMLString()
	{
		String xmlString = null;
		
		try
		{
			// Without a card type, number and last name, the whole result is null rather than
			// partial XML.
			if (cardType == null || encryptedNumber == null || encryptedLastName == null) return null;
			
			StringBuilder sb = new StringBuilder();
			
			sb.append("<EncryptedPaymentData>\n");
			
			if (cardPresent)
			{
				// we ONLY output the encrypted raw card data if cardPresent is true
				
				if (encryptedFullPaymentString != null)
				{
					sb.append("\t<RawCardData>" + getEncryptedCardDataAsString() + "</RawCardData>\n");
				}
			}
			
			// Send Encrypted Card Number, LastName, FirstName and Expiration when present
			
			if (encryptedNumber != null)
			{
				sb.append("\t<CardNumber>" + this.getEncryptedCardNumberAsString() + "</CardNumber>\n");
			}
			
			if (encryptedLastName != null)
			{
				sb.append("\t<LastName>" + this.getEncryptedLastNameAsString() + "</LastName>\n");
			}
			
			if (encryptedFirstName != null)
			{
				sb.append("\t<FirstName>" + this.getEncryptedFirstNameAsString() + "</FirstName>\n");
			}
			
			if (encryptedExpiration != null)
			{
				sb.append("\t<Expiration>" + this.getEncryptedExpirationAsString() + "</Expiration>\n");
			}

			// A service code of 0, whether unset or read as "000", is left out, and
			// parseFromXMLString then keeps 0.
			if (serviceCode > 0)
			{
				sb.append("\t<ServiceCode>" + serviceCode + "</ServiceCode>\n");
			}
			
			sb.append("\t<CardType>" + getCardType() + "</CardType>\n");
			
			if (this.authorizationCode != null)
			{
				sb.append("\t<AuthorizationCode>" + this.authorizationCode + "</AuthorizationCode>\n");
			}
			
			if (getEncryptedEmailAddressAsString() != null) sb.append("\t<EmailAddress>" + this.getEncryptedEmailAddressAsString() + "</EmailAddress>\n");
			
			// Always written, as YES or NO, so a round trip keeps the flag; parseFromXMLString
			// recognises YES.
			if (pciCompliant) sb.append("\t<PCICompliant>YES</PCICompliant>\n");
			else sb.append("\t<PCICompliant>NO</PCICompliant>\n");
			
			sb.append("</EncryptedPaymentData>\n");
			
			xmlString = sb.toString();
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return xmlString;
	}
	
	/**
	 * Unlike toXMLString, this decrypts every field into the output and always includes the
	 * number, name and expiry tags, showing null values as "null".
	 */
	public String toDebugString()
	{
		String xmlString = null;
		
		try
		{
			StringBuilder sb = new StringBuilder();
			
			sb.append("<EncryptedPaymentData>\n");
			
			if (cardPresent)
			{
				// we ONLY output the raw card data if cardPresent is true
				
				sb.append("\t<RawCardData>" + getRawCardData() + "</RawCardData>\n");
			}
			
			// Always output Card Number, LastName, FirstName and Expiration
				
			sb.append("\t<CardNumber>" + this.getNumber() + "</CardNumber>\n");         
			
			sb.append("\t<LastName>" + this.getLastName() + "</LastName>\n");
			
			sb.append("\t<FirstName>" + this.getFirstName() + "</FirstName>\n");
			
			sb.append("\t<Expiration>" + this.getExpirationMonth() + "/" + this.getExpirationYear() + "</Expiration>\n");
			
			sb.append("\t<CardType>" + getCardType() + "</CardType>\n");
	
			sb.append("\t<ServiceCode>" + serviceCode + "</ServiceCode>\n");
			
			if (getEncryptedEmailAddressAsString() != null) sb.append("\t<EmailAddress>" + this.getEmailAddress() + "</EmailAddress>\n");
			
			if (bankCard) sb.append("\t<BankCard>YES</BankCard>\n");
			
			if (ATMCard) sb.append("\t<ATMCard>YES</ATMCard>\n");
			
			if (requiresPIN) sb.append("\t<RequiresPIN>YES</RequiresPIN>\n");
			
			if (testCard) sb.append("\t<TestCard>YES</TestCard>\n");
			
			if (validCardNumber) sb.append("\t<ValidCardNumber>YES</ValidCardNumber>\n");
			
			// hasCardExpired is evaluated fresh here, so the tag depends on the current date.
			if (hasCardExpired()) sb.append("\t<HasExpired>YES</HasExpired>\n");
			
			sb.append("</EncryptedPaymentData>\n");
			
			xmlString = sb.toString();
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return xmlString;
	}
	
	// private methods
	
	private void processPaymentData(String pData)
	{
		// Runs only after validatePaymentString has set bankCard. The stripe is expected to look
		// like "%B<number>^<name>^<YYMM><service code>...".
		logger.method_entry_trace();
		
		try
		{
			// The full string is encrypted before any parsing, so it is kept even when the later
			// fields cannot be extracted.
			encryptedFullPaymentString = eu.encrypt(pData.getBytes("UTF8"),1);
			
			if (isBankCard())
			{
				cardPresent = true;
				
				int  separatorPos1 = pData.indexOf("^");
				int  separatorPos2 = pData.indexOf("^",separatorPos1 + 1);
				
				if (separatorPos1 > -1)
				{
					// Skips the "%B" prefix; for example "%B1234 5678...^" gives "12345678..."
					// once the spaces are removed.
					String cardNumber = pData.substring(2,separatorPos1);
					
					cardNumber = cardNumber.replaceAll(" ", "");
					
					// processNumberData can return true while leaving cardType unset for some
					// prefixes, such as 56, so the type is checked as well.
					if (processNumberData(cardNumber) && cardType != null)
					{
						String cardExpiration, cardName, cardFirstName, cardLastName;
						
						/////////////////////////////////////////////////////////////////////////////////////////////////////
						// We must have at least a separatorPos2 to get the cardExpiration year / month
						
						if (separatorPos2 > -1)
						{					
							// Process Name and Expiration Data
							
							if (hasCountryCode)
							{
								// Get Country Code
								
								countryCode = pData.substring(separatorPos1 + 1, separatorPos1 + 3);
								
								// Takes two characters after the first '^' as the country code and
								// skips one more character before the name starts.
								cardName = pData.substring(separatorPos1 + 4, separatorPos2);
							}
							else
							{
								cardName = pData.substring(separatorPos1 + 1, separatorPos2).trim();									
							}
							
							// An empty name becomes "NO NAME", which has no '/', so the last-space
							// rule below gives first "NO" and last "NAME".
							if (cardName != null && cardName.length() == 0) cardName = "NO NAME"; 
							
							// The name is formatted as Last Name / First Name or First Name SPACE Last Name
							
							int nameSep = cardName.indexOf("/");
							
							// "LAST/FIRST" splits at the slash; "FIRST MIDDLE LAST" splits at the
							// last space into "FIRST MIDDLE" and "LAST"; a single word becomes the
							// first name with an empty last name.
							if (nameSep > -1)
							{
								cardFirstName =  cardName.substring(nameSep + 1).trim();
								cardLastName = cardName.substring(0, nameSep);
							}
							else
							{
								int lastSpace = cardName.lastIndexOf(" ");
								
								if (lastSpace > -1)
								{
									cardLastName =  cardName.substring(lastSpace + 1).trim();
									cardFirstName = cardName.substring(0, lastSpace);
								}
								else
								{
									cardFirstName = cardName;
									cardLastName  = "";
								}
							}
							
							cardFirstName = cardFirstName.replace('/', ' ');
								
							// Date is always next: YYMM
							
							cardExpiration = pData.substring(separatorPos2 + 1,separatorPos2 + 5);
							
							// Service Code is next 3 Digits
							
							String cardServiceCode = pData.substring(separatorPos2 + 5, separatorPos2 + 8);
							
							// Expiry and service code follow the second '^' at fixed offsets: for
							// "^2507101", the expiry is "2507" and the service code is "101". A
							// non-numeric service code leaves every flag unchanged.
							if (cardServiceCode.matches("[0-9]+")) 
							{
								serviceCode = Integer.valueOf(cardServiceCode);
								
								// Service code 206 gives a first digit of 206/100 = 2 and a third
								// digit of (206 % 100) % 10 = 6.
								int firstDigit = serviceCode / 100;
								int thirdDigit = serviceCode % 100;
								thirdDigit = thirdDigit % 10;
								
								// 9 = Test Card
								
								if (firstDigit == 9) testCard = true;
								
								// 0 = Requires PIN
								
								if (thirdDigit == 0) requiresPIN = true;
								
								// 3 = ATM Card, Requires PIN
								
								if (thirdDigit == 3) 
								{
									requiresPIN = true;
									ATMCard = true;
								}
								
								// 5 = Requires PIN Support
								
								if (thirdDigit == 5) requiresPIN = true;
								
								// 2 = Chip Card - No Cash
								
								if (thirdDigit == 2) noCash = true;
								
								// 5 = Chip Card w/ PIN - No Cash
								
								if (thirdDigit == 5) noCash = true;
								
								// 7 = Chip Card - No Cash
								
								if (thirdDigit == 7) noCash = true;
								
								// 4 = Cash Only
								
								if (thirdDigit == 4) cashOnly = true;
							}
							
							logger.debug(null, "[" + serviceCode + "]" );
							
							// processNumberData has already encrypted the same number, so this
							// rewrites the same value.
							if (cardNumber != null) encryptedNumber = eu.encrypt(cardNumber.getBytes("UTF8"),1);
							
							if (cardLastName != null) encryptedLastName = eu.encrypt(cardLastName.getBytes("UTF8"),1);
							
							if (cardFirstName != null) encryptedFirstName = eu.encrypt(cardFirstName.getBytes("UTF8"),1);
							
							if (cardExpiration != null) encryptedExpiration = eu.encrypt(cardExpiration.getBytes("UTF8"),1);
							
							// Create encrypted Number/Name/Expiration string
							
							String nne = cardNumber + " : " + cardLastName + "," + cardFirstName + " : " + cardExpiration;
							
							encryptedNNE = eu.encrypt(nne.getBytes("UTF8"),1);
							
							cardPresent = true;
						}//end of if secondary separator exists
						
					}//end of if card number processed successfully
					
				}//end of if number separator is found
				
			}//end of if bank card
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
	} //end of processPaymentData method

	private void processPaymentData2(String pData)
	{
		logger.method_entry_trace();
		
		try
		{
			encryptedFullPaymentString= eu.encrypt(pData.getBytes("UTF8"),1);
			
			if (isBankCard())
			{
				cardPresent = true;
				
				int  separatorPos1 = pData.indexOf("^");
				int  separatorPos2 = pData.indexOf("^",separatorPos1+1);
				int  separatorPos3 = pData.indexOf("/",separatorPos1+1);
				
				int track1End = pData.indexOf("?");
				
				if (separatorPos1 > -1)
				{
					String cardNumber = pData.substring(2,separatorPos1).replaceAll(" ", "");
					
					if (processNumberData(cardNumber) && cardType != null)
					{
						String cardFirstName, cardLastName, cardExpiration;
						
						cardFirstName = null;
						cardLastName = null;
						cardExpiration = null;
						
						if (separatorPos2 > -1 &&  separatorPos3 > -1)
						{					
							// Process Name and Expiration Data
							
							cardFirstName = pData.substring(separatorPos3 + 1, separatorPos2);
							cardLastName = pData.substring(separatorPos1 + 1, separatorPos3);
							
							cardExpiration = pData.substring(separatorPos2 + 1,separatorPos2 + 1 + 4);
							
							if (hasCountryCode)
							{
								countryCode = pData.substring(separatorPos1 + 1, separatorPos1 + 3);
								
								cardLastName = pData.substring(separatorPos1 + 4, separatorPos3);
								cardFirstName = pData.substring(separatorPos3 + 1, separatorPos2);
							}
						}
						
						
						if (separatorPos2 == -1)
						{
							// Test NUMERIC CASE
							
							if (pData.substring(separatorPos1 + 1, track1End).matches("[0-9]+"))
							{
								// We have numeric exp date only
								cardExpiration = pData.substring(separatorPos1 + 1,separatorPos1 + 1 + 4);
									
								cardFirstName = "NOT AVAILABLE";
								cardLastName = "NOT AVAILABLE";
							}
							else
							{
								if (separatorPos3 == -1)
								{
									cardFirstName = pData.substring(separatorPos3 + 1, track1End);
									cardLastName = pData.substring(separatorPos1 + 1, separatorPos3);
								}
								else
								{
									cardLastName = pData.substring(separatorPos1 + 1, track1End);
								}
							}
						}
						
						encryptedNumber = eu.encrypt(cardNumber.getBytes("UTF8"),1);
						
						encryptedLastName = eu.encrypt(cardLastName.getBytes("UTF8"),1);
						
						encryptedFirstName = eu.encrypt(cardFirstName.getBytes("UTF8"),1);
						
						encryptedExpiration = eu.encrypt(cardExpiration.getBytes("UTF8"),1);
						
						// Create encrypted Number/Name/Expiration string
						
						String nne = cardNumber + " : " + cardLastName + "," + cardFirstName + " : " + cardExpiration;
						
						encryptedNNE = eu.encrypt(nne.getBytes("UTF8"),1);
						
						cardPresent = true;
						
					}//end of if card number is OK
					
				}//end of if Prim. Sep. Exists
				
			}//end of if bank card
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
	} //end of processPaymentData2 method

	/**
	 * Accepts only digit strings of 13 to 19 characters. It encrypts the number and records the
	 * Luhn result only when the prefix is not rejected, so a failed number leaves any earlier
	 * encryptedNumber in place.
	 */
	private boolean processNumberData(String numberString)
	{
		boolean status = true;
		
		try
		{
			if (numberString.length() > 12 && numberString.length() < 20)
			{
				int bankCode, bankCode2;
				
				if (numberString.matches("[0-9]+"))
				{				
					bankCode = Integer.valueOf(numberString.substring(0,1));
					bankCode2 = Integer.valueOf(numberString.substring(0,2));
					
					// First digit 4 gives Visa. First digit 5 gives Mastercard only for 50 to 55,
					// 3 gives Amex only for 34 or 37, and 6 gives Discover only for 60, 62, 64 or
					// 65. Other second digits under 3, 5 or 6 leave the status true with cardType
					// unchanged. Any other first digit fails.
					switch (bankCode)
					{
						case 4:
							cardType = VISA_CARD;
							logger.debug(null, cardType);
							break;
							
						case 5:
							
							if (bankCode2 >= 50 && bankCode2 <= 55)
							{							
								cardType = MASTER_CARD;
								logger.debug(null, cardType);
							}
							
							break;
							
						case 3:
							
							if (bankCode2 == 34 || bankCode2 == 37)
							{
								cardType = AMEX_CARD;
								logger.debug(null, cardType);
							}
							
							break;
								
						case 6:
							
							if (bankCode2 == 60 || bankCode2 == 62 || bankCode2 == 64 || bankCode2 == 65)
							{
								cardType = DISCOVER_CARD;
								logger.debug(null, cardType);
							}
							
							break;
								
							default:
								logger.error(null, "BAD CARD, UNKNOWN BANK CODE. " + bankCode);
								status = false;
					}
					
					if (status)
					{
						encryptedNumber = eu.encrypt(numberString.getBytes("UTF8"),1);
						
						// A prefix of 59 marks the stripe as carrying a country code, which
						// changes where processPaymentData reads the name.
						if (bankCode2 == 59)
							hasCountryCode = true;
						
						validCardNumber = this.validateCardNumber(numberString);
					}			
				}//end of if numberString is all digits
				else status= false;
				
			}//end of if number length > 12 and < 20
			else status = false;
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return status;
		
	} //end of processNumberData method

	/**
	 * Locates the track 1, 2 and 3 segments by their start characters '%', ';' and '+' and the
	 * following '?'. It sets trackStatus bits and bankCard, and nothing else.
	 */
	private void validatePaymentString(String pData)
	{
		trackStatus = 0;
		
		// When the whole string equals this literal, no track is examined and trackStatus stays 0.
		if (pData.compareTo("%E?;E?+E?") != 0)
		{
			int t1Start = pData.indexOf("%");
			int t1End = pData.indexOf("?");
			
			int t2Start = pData.indexOf(";");
			int t2End = pData.indexOf("?",t2Start);
			
			int t3Start = pData.indexOf("+");
			int t3End = pData.indexOf("?",t3Start);
			
			if (t1Start > -1 && t1End > -1)
			{
				// At Track Must have 2 ^'s for credit
				
				String track1 = pData.substring(t1Start, t1End + 1);
				
				if (track1.compareTo("%E?") != 0)
				{
					// Track 1 counts as good only with exactly two '^' characters, the separators
					// that processPaymentData relies on.
					if (GeneralUtilities.CharCount('^', track1) == 2)
					{
						trackStatus |= TRACK_ONE_GOOD;
						logger.debug(null, "Track 1 read.");
					}
				}
				else
				{
					logger.debug(null, "Read Error on Track 1.");
				}
				
				// The character right after '%' decides bankCard; it is checked even when track 1
				// failed the caret test.
				if (pData.substring(t1Start + 1, t1Start + 2).compareTo("B") == 0)
				{
					this.bankCard = true;
					logger.debug(null, "BANKCARD Confirmed.");
				}
			}
			else
			{
				logger.debug(null, "No Data on Track 1.");
			}
			
			if (t2Start > -1 && t2End > -1)
			{
				// At Track Must have 1? for credit
				
				String track2 = pData.substring(t2Start, t2End + 1);
				
				// Track 2 and track 3 count as good whenever their segment differs from the
				// literal placeholder; their content is not checked further.
				if (track2.compareTo(";E?") != 0)
				{
					trackStatus |= TRACK_TWO_GOOD;
					logger.debug(null, "Track 2 read.");
				}
				else
				{
					logger.debug(null, "Read Error on Track 2.");
				}
			}
			else
			{
				logger.debug(null, "No Data on Track 2.");
			}
			
			if (t3Start > -1 && t3End > -1)
			{
				// At Track Must have 1? for credit
				
				String track3 = pData.substring(t3Start, t3End + 1);
				
				if (track3.compareTo("+E?") != 0)
				{
					trackStatus |= TRACK_THREE_GOOD;
					logger.debug(null, "Track 3 read.");
				}
				else
				{
					logger.debug(null, "Read Error on Track 3.");
				}
			}
			else
			{
				logger.debug(null, "No Data on Track 3.");
			}
		}//end of if pData is populated
		else
		{
			logger.error(null, "No Readable Data.");
		}//end of if pData is empty
	}//end of validatePaymentString method
	
	/**
	 * Walks from the rightmost digit in pairs: the right digit of each pair is added as it is, and
	 * the left digit is doubled, with 9 taken away if the result exceeds 9. For "79927398713" the
	 * pairs give 5, 14, 15, 11, 18 and 7, a total of 70, so the number is valid. For odd lengths,
	 * the missing left partner is treated as '0'.
	 */
	private boolean validateCardNumber(String cardnum)
	{ 
		boolean valid = false;
		
		try
		{
			logger.method_entry_trace();
			
			int singleEven, doubleOdd;
			int luhnValue = 0;
			int oddIndex;
			char evenDigit, oddDigit;
			
			// Luhn check, walking the digits from the right in pairs
			for (int i = cardnum.length() - 1; i > -1; i -= 2)
			{
				evenDigit = cardnum.charAt(i);
				oddDigit = '0';
				
				oddIndex = i-1;
				
				if (oddIndex  > -1) oddDigit = 	cardnum.charAt(oddIndex);
				
				doubleOdd = Character.getNumericValue(oddDigit) * 2;
				
				if (doubleOdd > 9) doubleOdd -= 9;
				
				singleEven = Character.getNumericValue(evenDigit);	
				
				luhnValue = luhnValue + singleEven + doubleOdd;
			}
			
			luhnModulo10 = luhnValue;
			
			if (luhnValue % 10 == 0)
			{
				valid = true;
			}
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return valid;
		
	} //end of validateCardNumber method
	
	/**
	 * Compares the decrypted number with each listed number until one matches. A null number
	 * throws inside the try, so the result is false.
	 */
	private boolean isTestNumber()
	{
		boolean testNumber = false;
		
		String [] testNumberArray = 
			{	"378282246310005",
				"371449635398431",
				"378734493671000",
				"6011111111111117",
				"6011000990139424",
				"5555555555554444",
				"5105105105105100",
				"4111111111111111",
				"4012888888881881",
				"4222222222222"
			};
		
		try
		{
			String ccNumber = getNumber();
			
			boolean done = false;
			int i = 0;
			
			while (!done)
			{
				i++;
				
				// i counts from 1, so the element checked is i-1, and the loop stops once i
				// reaches the array length.
				if (ccNumber.compareTo(testNumberArray[i-1]) == 0)
				{
					testNumber = true;
					done = true;
				}
				
				if (i >= testNumberArray.length) done = true;
			}
			
		}//end of try block
		catch (Exception e)
		{
			logger.exception(null, e);
		}//end of catch block
		
		return testNumber;
		
	} //end of isTestNumber method	
}
