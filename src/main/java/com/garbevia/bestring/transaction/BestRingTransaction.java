/*
 * Holds one sale transaction's payment type, client and event details, card-processor credentials,
 * money totals, timestamps, cash denomination counts and sold items, and moves them to and from a
 * Transaction XML element. The no-argument constructor stamps the occurrence time, while the XML
 * constructor fills only the sections chosen by a bitmask. Items enter through addItems or
 * addSummarizedItems, which keep subTotal, tips, tax and total in step, and toXMLString writes
 * back the elements the XML constructor reads. The RFID PIN is kept only in encrypted form through
 * EncryptionUtilities. Most methods catch and log exceptions rather than throw, so a failure shows
 * up as fields left at their defaults or as a null result.
 */
package com.garbevia.bestring.transaction;

import com.garbevia.bestring.datamodel.DeviceInfo;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ProductItemSummary;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class BestRingTransaction
{
	/**
	 * Section flags are distinct powers of two, so callers OR them into content_bitmask and the
	 * XML constructor tests each one with (mask & flag) == flag; for example a mask of 5 reads
	 * only the base fields and the payment credentials.
	 */
	public static final int BASE_TRANSACTION = 1;
	public static final int PRODUCT_ITEMS = 2;
	public static final int ENCRYPTED_PAYMENT_DATA = 4;
	public static final int DEVICE_INFO = 8;
	public static final int TIMESTAMP_INFO = 16;
	public static final int DENOMINATION_INFO = 32;
	/**
	 * 63 is 1+2+4+8+16+32, which sets every section flag at once.
	 */
	public static final int FULL_TRANSACTION = 63;
	
	/**
	 * Receipt codes are stored in receiptStatus; toXMLString writes them as NONE, PRINTED, EMAILED
	 * and EMAIL ERROR, and the XML constructor maps those words back without regard to case.
	 */
	public static final int RECEIPT_NONE = 0;
	public static final int RECEIPT_PRINTED = 1;
	public static final int RECEIPT_EMAILED = 2;
	public static final int RECEIPT_EMAIL_ERROR = 3;
	
	// Payment information
	private boolean cash = true;
	/**
	 * Defaults describe a new transaction: cash payment, no tab and no receipt.
	 */
	private boolean tab = false;
	/**
	 * The PIN is held only as bytes from eu.encrypt; getRfidPin decrypts it again on each call.
	 */
	private byte [] encryptedRfidPin = null;
	/**
	 * Version 0 makes addSummarizedItems expand summaries into individual items; any other value
	 * keeps the summaries instead. The XML constructor reads it from Version and uses 0 when that
	 * tag is absent.
	 */
	private int version = 0;

	private int receiptStatus = RECEIPT_NONE;
	private double batteryLevel = 0.0;
	private double employeeDiscountPercentage = 0.0;
	
	// Financial information
	private double tips = 0.0;
	/**
	 * addItems adds onto subTotal and tips across calls but rebuilds tax on each call; after
	 * addItems or recalculateTotal, total equals subTotal plus tax.
	 */
	private double subTotal = 0.0;
	private double tax = 0.0;
	private double total = 0.0;
	
	// Payment data and device information
	private EncryptedPaymentData epd = null;
	/**
	 * Both stay null unless set by a setter or by the ENCRYPTED_PAYMENT_DATA or DEVICE_INFO
	 * sections of the XML constructor, and toXMLString writes each one only when it is non-null.
	 */
	private DeviceInfo deviceInfo = null;
	
	// Client information
	private String clientCode = null;
	private String clerkID = null;
	private String clientName = null;
	private String rfidTagID = null;
	private String eventName = null;
	private String eventApiKey = null;
	
	// Security information (credit card processor)
	private String transactionResult = null;
	private String transactionID = null;
	private String receiptEmailAddress = null;	// Email address to send the transaction receipt to 
	private String orderID = null;
	private String transactionType = null;	// e.g. AUTH_ONLY, the type sent to the transaction server
	private String cardPresentLoginID = null;
	private String cardPresentTransactionKey = null;
	private String cardNotPresentLoginID = null;
	private String cardNotPresentTransactionKey = null;

	
	// Timestamp information
	private String transactionOccuranceUnixTimeStamp = null; // Unix timestamp
	/**
	 * The no-argument constructor fills the occurrence value from Date.getTime, so that value
	 * counts milliseconds since the epoch; toXMLString writes 0 for any of these three that is
	 * null.
	 */
	private String transactionProcessedUnixTimeStamp = null; // Unix timestamp
	private String cloudArrivalUnixTimeStamp = null; // Unix timestamp
	private String tabletCurrentTimeStamp = null; // Unix timestamp, the tablet clock when sent
	private String tabStatus = null;
	private String tabName = null;
	/**
	 * The XML constructor sets each Date to Date(0) when its tag is missing or holds the literal
	 * 0.
	 */
	private Date transactionOccuranceTimeStamp = null;
	private Date transactionProcessedTimeStamp = null;
	private Date cloudArrivalTimeStamp = null;
	
	// Item information
	private ArrayList<ProductItem> transactionItems = null;
	/**
	 * Filled only by addSummarizedItems when version is not 0, and searched by getItem.
	 */
	private ArrayList<ProductItemSummary> transactionItemSummaries = null;
	
	// logging
	private FCSLogger logger = null;
	
	// Cash Count fields
	private int d$100Count = 0;
	/**
	 * Counts default to 0, and the XML constructor leaves a count at 0 when its tag is missing.
	 */
	private int d$50Count = 0;
	private int d$20Count = 0;
	private int d$10Count = 0;
	private int d$5Count = 0;
	private int d$1Count = 0;
	private int qtrCount = 0;
	private int dimeCount = 0;
	private int nickelCount = 0;
	private int pennyCount = 0;
	
	/**
	 * Created in both constructors and used only by the PIN methods, which pass the same argument
	 * 2 to encrypt and decrypt.
	 */
	private EncryptionUtilities eu = null;
	
	/**
	 * The logger is fetched first because every other method reports through it.
	 */
	public BestRingTransaction()
	{
		logger = FCSLogger.getInstance();
		logger.method_entry_trace();
		
		eu = new EncryptionUtilities();
		
		// Both occurrence fields come from the same Date, so the string equals the Date's
		// millisecond value, for example 1000 for new Date(1000).
		this.transactionOccuranceTimeStamp = new Date();
		this.transactionOccuranceUnixTimeStamp = new String(Long.valueOf(this.transactionOccuranceTimeStamp.getTime()).toString());
	}
	
	/**
	 * The logger is set outside the try so the catch at the end can always report a parse failure.
	 */
	public BestRingTransaction(String xmlString, int content_bitmask)
	{
		// Create the logger
		logger = FCSLogger.getInstance();
		
		try
		{
			logger.method_entry_trace();
			
			// Create the encryption utilities object
			eu = new EncryptionUtilities();
			
			XMLParser parser = XMLParser.getInstance();
			
			// If there is no Transaction element, transData is null, every section is skipped and
			// all fields keep their defaults.
			String transData = parser.getTagValue("Transaction", xmlString, true);
			if(transData != null)
			{
				String versionString = null;
				// Sections are read in a fixed order: base, timestamps, denominations, payment,
				// device, then items. A failure in one section skips every later section.
				if((content_bitmask & BASE_TRANSACTION) == BASE_TRANSACTION)
				{
				    versionString = parser.getTagValue("Version", transData, true);
				    if(versionString != null)
				    {
				    	// A non-numeric Version throws NumberFormatException, which ends parsing
				    	// at this point.
				    	version = Integer.valueOf(versionString).intValue();
				    } else {
				    	// Set to version 0
				    	version = 0;
				    }
					transactionID = parser.getTagValue("TransactionID", transData, true);
					orderID = parser.getTagValue("OrderID", transData, true);
					transactionType = parser.getTagValue("TransactionType", transData, true);
					clientCode = parser.getTagValue("ClientCode", transData, true);
					clientName = parser.getTagValue("ClientName", transData, true);    // Common name of the client 
					eventName = parser.getTagValue("Event", transData, true);    // Name of the event
					eventApiKey = parser.getTagValue("EventApiKey", transData, true);  // API key for the event
					clerkID = parser.getTagValue("ClerkID", transData, true);
					transactionResult = parser.getTagValue("TransactionResult", transData, true);
					String type = parser.getTagValue("Type", transData, true);
					// The Type tag must be present, because a null value throws here and stops the
					// parse. Any value other than cash in any case, such as CREDIT, makes the
					// transaction non-cash.
					if(type.toLowerCase().compareTo("cash") == 0)
					{
						this.cash = true;
					} else {
						this.cash = false;
					}
					
					this.rfidTagID = parser.getTagValue("RFIDTAG", transData, true);
					String pin = parser.getTagValue("RFIDPIN", transData, true);
					// With no RFIDPIN tag the PIN stays null rather than becoming an empty array.
					if(pin != null)
						this.encryptedRfidPin = GeneralUtilities.stringToByteArray(pin);
					
					String receiptStatusString = parser.getTagValue("ReceiptStatus", transData, true);
					// ReceiptStatus must be present. Text that matches none of the four words
					// leaves receiptStatus at its default RECEIPT_NONE.
					if(receiptStatusString.toLowerCase().compareTo("none") == 0)
					{
						receiptStatus = RECEIPT_NONE;
					} else if(receiptStatusString.toLowerCase().compareTo("printed") == 0) {
						receiptStatus = RECEIPT_PRINTED;
					} else if(receiptStatusString.toLowerCase().compareTo("emailed") == 0) {
						receiptStatus = RECEIPT_EMAILED;
					} else if(receiptStatusString.toLowerCase().compareTo("email error") == 0) {
						receiptStatus = RECEIPT_EMAIL_ERROR;
					}
					
					this.receiptEmailAddress = parser.getTagValue("ReceiptEmailAddress", transData, true);
					String tabString = parser.getTagValue("Tab", transData, true);
					// The Tab tag must be present; YES or TRUE in any case sets a tab, and
					// anything else, including the NO that toXMLString writes, leaves it false.
					this.tab = false;
					if(tabString.toLowerCase().compareTo("yes") == 0)
					{
						this.tab = true;
					} else if(tabString.toLowerCase().compareTo("true") == 0) {
						this.tab = true;
					}
					this.tabStatus = parser.getTagValue("TabStatus", transData, true);
					this.tabName = parser.getTagValue("TabName", transData, true);
					// EmployeeDiscountPercentage, Tips and Total must be present and numeric,
					// because Double.valueOf throws on null or bad text. SubTotal and Tax are
					// optional and default to 0.0.
					this.employeeDiscountPercentage = Double.valueOf(parser.getTagValue("EmployeeDiscountPercentage", transData, Boolean.valueOf(true))).doubleValue();
					this.tips = Double.valueOf(parser.getTagValue("Tips", transData, Boolean.valueOf(true))).doubleValue();
					this.subTotal = 0.0;
					String subtotalStr = parser.getTagValue("SubTotal", transData, true);
					if(subtotalStr != null)
						this.subTotal = Double.valueOf(subtotalStr).doubleValue();
					this.tax = 0.0;
					String taxStr = parser.getTagValue("Tax", transData, true);
					if(taxStr != null)
						this.tax = Double.valueOf(taxStr).doubleValue();
					// Totals are taken as written in the XML and are not recomputed from the items
					// read later.
					this.total = Double.valueOf(parser.getTagValue("Total", transData, Boolean.valueOf(true))).doubleValue();
				}
				
				if((content_bitmask & TIMESTAMP_INFO) == TIMESTAMP_INFO)
				{
					// Uses the same FULL date and time style as toXMLString, in the default
					// locale, so the dates written by toXMLString parse back on a machine with the
					// same locale.
					DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
					
					this.transactionOccuranceUnixTimeStamp = parser.getTagValue("TransactionOccuranceUnixTimeStamp", transData, true); // Unix timestamp
					this.transactionProcessedUnixTimeStamp = parser.getTagValue("TransactionProcessedUnixTimeStamp", transData, true); // Unix timestamp
					this.cloudArrivalUnixTimeStamp = parser.getTagValue("CloudArrivalUnixTimeStamp", transData, true); // Unix timestamp
					this.tabletCurrentTimeStamp = parser.getTagValue("TabletCurrentTimeStamp", transData, true); // Unix timestamp
					
					// The literal 0, or a missing tag, maps to Date(0), matching the 0 that
					// toXMLString writes for a null Date. Text that DateFormat cannot parse throws
					// ParseException and ends parsing.
					String tots = parser.getTagValue("TransactionOccuranceTimeStamp", transData, true);
					if(tots != null)
					{
						if(tots.compareTo("0") != 0)
						{
							this.transactionOccuranceTimeStamp = formatter.parse(tots);
						} else {
							this.transactionOccuranceTimeStamp = new Date(0);
						}
					} else {
						this.transactionOccuranceTimeStamp = new Date(0);
					}
					String tpts = parser.getTagValue("TransactionProcessedTimeStamp", transData, true);
					if(tpts != null)
					{
						if(tpts.compareTo("0") != 0)
						{
							this.transactionProcessedTimeStamp = formatter.parse(tpts);
						} else {
							this.transactionProcessedTimeStamp = new Date(0);
						}
					} else {
						this.transactionProcessedTimeStamp = new Date(0);
					}
					String cats = parser.getTagValue("CloudArrivalTimeStamp", transData, true);
					if(cats != null)
					{
						if(cats.compareTo("0") != 0)
						{
							this.cloudArrivalTimeStamp = formatter.parse(cats);
						} else {
							this.cloudArrivalTimeStamp = new Date(0);
						}
					} else {
						this.cloudArrivalTimeStamp = new Date(0);
					}
					
				}
				
				// Each count is optional. Text that is present but non-numeric throws
				// NumberFormatException, which skips the payment, device and item sections.
				if((content_bitmask & DENOMINATION_INFO) == DENOMINATION_INFO)
				{
					// Denomination info
					String d$100StringCount = parser.getTagValue("d$100Count", transData, true); 
					if(d$100StringCount != null)
						this.d$100Count = Integer.valueOf(d$100StringCount).intValue();
					String d$50StringCount = parser.getTagValue("d$50Count", transData, true);
					if(d$50StringCount != null)
						this.d$50Count = Integer.valueOf(d$50StringCount).intValue();
					String d$20StringCount = parser.getTagValue("d$20Count", transData, true);
					if(d$20StringCount != null)
						this.d$20Count = Integer.valueOf(d$20StringCount).intValue();
					String d$10StringCount = parser.getTagValue("d$10Count", transData, true);
					if(d$10StringCount != null)
						this.d$10Count = Integer.valueOf(d$10StringCount).intValue();
					String d$5StringCount = parser.getTagValue("d$5Count", transData, true);
					if(d$5StringCount != null)
						this.d$5Count = Integer.valueOf(d$5StringCount).intValue();
					String d$1StringCount = parser.getTagValue("d$1Count", transData, true);
					if(d$1StringCount != null)
						this.d$1Count = Integer.valueOf(d$1StringCount).intValue();
					String qtrStringCount = parser.getTagValue("qtrCount", transData, true);
					if(qtrStringCount != null)
						this.qtrCount = Integer.valueOf(qtrStringCount).intValue();
					String dimeStringCount = parser.getTagValue("dimeCount", transData, true);
					if(dimeStringCount != null)
						this.dimeCount = Integer.valueOf(dimeStringCount).intValue();
					String nickelStringCount = parser.getTagValue("nickelCount", transData, true);
					if(nickelStringCount != null)
						this.nickelCount = Integer.valueOf(nickelStringCount).intValue();
					String pennyStringCount = parser.getTagValue("pennyCount", transData, true);
					if(pennyStringCount != null)
						this.pennyCount = Integer.valueOf(pennyStringCount).intValue();
				}
				
				// The four credential strings are copied as plain text. Only the payment data
				// block is handed to EncryptedPaymentData.
				if((content_bitmask & ENCRYPTED_PAYMENT_DATA) == ENCRYPTED_PAYMENT_DATA)
				{
					// Encrypted payment data
					this.cardPresentLoginID = parser.getTagValue("CardPresentLoginID", transData, true);
					this.cardPresentTransactionKey = parser.getTagValue("CardPresentTransactionKey", transData, true);
					this.cardNotPresentLoginID = parser.getTagValue("CardNotPresentLoginID", transData, true);
					this.cardNotPresentTransactionKey = parser.getTagValue("CardNotPresentTransactionKey", transData, true);
					String paymentData = parser.getTagValue("EncryptedPaymentData", transData, true);
					if(paymentData != null)
					{
						this.epd = new EncryptedPaymentData();
						// epd is created only when the tag exists, so getEpd returns null for a
						// transaction without payment data.
						this.epd .parseFromXMLString(paymentData);
					}
				}
				
				if((content_bitmask & DEVICE_INFO) == DEVICE_INFO)
				{
					// Device information
					this.batteryLevel = Double.valueOf(parser.getTagValue("BatteryLevel", transData, Boolean.valueOf(true))).doubleValue();
					this.deviceInfo = new DeviceInfo(transData);
				}
				
				if((content_bitmask & PRODUCT_ITEMS) == PRODUCT_ITEMS)
				{
					String transItemsString = parser.getTagValue("TransactionItems", transData, true);
					// When there are no ProductItem entries, transactionItems stays null rather
					// than becoming an empty list. Items read here do not change subTotal, tax or
					// total.
					ArrayList<String> transItems = parser.getTagValues("ProductItem", transItemsString, true);
					if(transItems != null && transItems.size() > 0)
					{
						this.transactionItems = new ArrayList<ProductItem>();
						Iterator<String> i = transItems.iterator();
						String itemString = null;
						while(i.hasNext())
						{
							itemString = i.next();
							ProductItem pi = new ProductItem(itemString);
							this.transactionItems.add(pi);
						}
					}
				}
			}
		} catch(Exception e) {
			// The exception is logged and not rethrown, so the caller gets an object whose fields
			// are set only up to the point of failure.
			logger.exception(null, e);
		}
	}
	
	public boolean isCash()
	{
		return(cash);
	}
	
	public void setCash(boolean cash)
	{
		this.cash = cash;
	}
	
	public boolean isTab()
	{
		return(tab);
	}
	
	public void setTab(boolean tab)
	{
		this.tab = tab;
	}

	public String getClientCode()
	{
		return clientCode;
	}
	
	public void setClientCode(String _clientID)
	{
		this.clientCode = _clientID;
	}
	
	public String getClerkID()
	{
		return clerkID;
	}

	public void setClerkID(String clerkID)
	{
		this.clerkID = clerkID;
	}
	
	public String getClientName() 
	{
		return clientName;
	}
	
	public void setClientName(String clientName)
	{
		this.clientName = clientName;
	}
	
	public String getEventName()
	{
		return(eventName);
	}
	
	public void setEventName(String value)
	{
		eventName = value;
	}
	
	public String getCardPresentLoginID()
	{
		return this.cardPresentLoginID;
	}

	public void setCardPresentLoginID(String cardPresentLoginID)
	{
		this.cardPresentLoginID = cardPresentLoginID;
	}

	public String getCardPresentTransactionKey()
	{
		return cardPresentTransactionKey;
	}

	public void setCardPresentTransactionKey(String cardPresentTransactionKey)
	{
		this.cardPresentTransactionKey = cardPresentTransactionKey;
	}

	public String getCardNotPresentLoginID()
	{
		return cardNotPresentLoginID;
	}

	public void setCardNotPresentLoginID(String cardNotPresentLoginID)
	{
		this.cardNotPresentLoginID = cardNotPresentLoginID;
	}

	public String getCardNotPresentTransactionKey()
	{
		return cardNotPresentTransactionKey;
	}

	public void setCardNotPresentTransactionKey(String cardNotPresentTransactionKey)
	{
		this.cardNotPresentTransactionKey = cardNotPresentTransactionKey;
	}

	public String getTransactionID()
	{
		return transactionID;
	}
	
	public void setTransactionID(String transactionID)
	{
		this.transactionID = transactionID;
	}
	
	public String getOrderID()
	{
		return orderID;
	}

	public void setOrderID(String orderID)
	{
		this.orderID = orderID;
	}

	public String getTransactionType()
	{
		return transactionType;
	}

	public void setTransactionType(String transactionType)
	{
		this.transactionType = transactionType;
	}
	
	public String getTransactionResult()
	{
		return transactionResult;
	}
	
	public void setTransactionResult(String transactionResult)
	{
		this.transactionResult = transactionResult;
	}
	

	public int getReceiptStatus()
	{
		return receiptStatus;
	}
	
	/**
	 * Any int is accepted, but only values 0 to 3 produce a ReceiptStatus element in toXMLString.
	 */
	public void setReceiptStatus(int receiptStatus)
	{
		this.receiptStatus = receiptStatus;
	}
	
	public double getBatteryLevel()
	{
		return batteryLevel;
	}

	public void setReceiptAddress(String addr)
	{
		receiptEmailAddress = addr;
	}
	
	public String getReceiptAddress()
	{
		return(receiptEmailAddress);
	}

	public void setBatteryLevel(double batteryLevel)
	{
		this.batteryLevel = batteryLevel;
	}
	
	public double getEmployeeDiscountPercentage()
	{
		return employeeDiscountPercentage;
	}
	
	public void setEmployeeDiscountPercentage(double employeeDiscountPercentage)
	{
		this.employeeDiscountPercentage = employeeDiscountPercentage;
	}
	
	public EncryptedPaymentData getEpd()
	{
		return epd;
	}

	public void setEpd(EncryptedPaymentData epd)
	{
		this.epd = epd;
	}

	public DeviceInfo getDeviceInfo()
	{
		return deviceInfo;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo)
	{
		this.deviceInfo = deviceInfo;
	}

	public double getTips() 
	{
		return tips;
	}
	
	public void setTips(double value)
	{
		// A later addItems call adds onto this value, and recalculateTotal replaces it.
		this.tips = value;
	}
	
	public double getTotal()
	{
		return total;
	}

	/**
	 * addItems and recalculateTotal both overwrite this with subTotal plus tax.
	 */
	public void setTotal(double total)
	{
		this.total = total;
	}
	
	public void setSubTotal(double subtotal)
	{
		this.subTotal = subtotal;
	}
	
	public double getSubTotal()
	{
		return subTotal;
	}
	
	public String getTransactionOccuranceUnixTimeStamp() 
	{
		return transactionOccuranceUnixTimeStamp;
	}

	public void setTransactionOccuranceUnixTimeStamp(
		String transactionOccuranceUnixTimeStamp)
	{
		this.transactionOccuranceUnixTimeStamp = transactionOccuranceUnixTimeStamp;
	}

	public String getTransactionProcessedUnixTimeStamp()
	{
		return transactionProcessedUnixTimeStamp;
	}
	
	public void setTransactionProcessedUnixTimeStamp(
		String transactionProcessedUnixTimeStamp)
	{
		this.transactionProcessedUnixTimeStamp = transactionProcessedUnixTimeStamp;
	}

	public String getCloudArrivalUnixTimeStamp() 
	{
		return cloudArrivalUnixTimeStamp;
	}

	public void setCloudArrivalUnixTimeStamp(String cloudArrivalUnixTimeStamp) 
	{
		this.cloudArrivalUnixTimeStamp = cloudArrivalUnixTimeStamp;
	}

	public void setTabletCurrentTimeStamp(String tabletCurrentTimeStamp)
	{
		this.tabletCurrentTimeStamp = tabletCurrentTimeStamp;
	}

	public String getTabStatus()
	{
		return(tabStatus);
	}
	
	public void setTabStatus(String tStatus)
	{
		tabStatus = tStatus;
	}
	
	public String getTabName()
	{
		return(tabName);
	}
	
	public void setTabName(String tName)
	{
		tabName = tName;
	}
	
	public void setTax(double tax)
	{
		this.tax = tax;
	}
	
	public double getTax()
	{
		return tax;
	}
	
	public Date getTransactionOccuranceTimeStamp() 
	{
		return transactionOccuranceTimeStamp;
	}
	
	public Date getTransactionProcessedTimeStamp() 
	{
		return transactionProcessedTimeStamp;
	}

	public void setCloudArrivalTimeStamp(Date arrivalTimeStamp)
	{
		this.cloudArrivalTimeStamp = arrivalTimeStamp;
	}
	
	public Date getCloudArrivalTimeStamp() 
	{
		return cloudArrivalTimeStamp;
	}

	public void setTransactionProcessedTimeStamp(
		Date transactionProcessedTimeStamp) 
	{
		this.transactionProcessedTimeStamp = transactionProcessedTimeStamp;
	}
	
	/**
	 * The match is a case-sensitive substring search: "CASH SALE" gives true, while null or the
	 * NOT SUBMITTED text that toXMLString writes for a null result gives false.
	 */
	public boolean wasProcessedSuccessfully()
	{
		boolean success = false;

		int indexApproved = -1;
		int indexCash = -1;
		
		try
		{
			if(transactionResult != null)
			{
				indexApproved = transactionResult.indexOf("APPROVED");
				if(indexApproved > -1)
				{
					success = true;
				} else {
					indexCash = transactionResult.indexOf("CASH");
					if(indexCash > -1)
					{
						success = true;
					}
				}
			} 
		} catch (Exception e) {
			logger.exception(null, e);
		}
		
		return(success);
	}

	/**
	 * With version 0, each summary is expanded into count references to the same ProductItem and
	 * all of them pass through one addItems call, so totals change and tax is rebuilt from every
	 * tax summary. For example, count 3 at 2.50 in a counted state adds 7.50 to subTotal. Any
	 * other version keeps summaries only and never touches subTotal, tax or total.
	 */
	public void addSummarizedItems(ArrayList<ProductItemSummary> piSummaryList) 
	{
		try
		{
			logger.method_entry_trace();
			
			// The version must be set before this call, because it chooses between expanding items
			// and merging summaries.
			if(version == 0)
			{
				ArrayList<ProductItem> itemList = new ArrayList<ProductItem>();
				for(ProductItemSummary itemSum : piSummaryList)
				{
					int itemCount = itemSum.getCount();
					ProductItem pi = itemSum.getProductItem();
				
					for(int i=0; i < itemCount; i++)
					{
						// The same ProductItem reference is added count times, so the item list
						// can hold one object several times.
						itemList.add(pi);
					}
				}
				
				addItems(itemList);
				// Clearing only empties this local list; addItems has already copied the
				// references into transactionItems.
				itemList.clear();
			} else {
				if(this.transactionItemSummaries == null)
				{
					// On the first call each summary is copied with the copy constructor, so later
					// count changes do not reach the caller's objects. Duplicates within this
					// first list stay as separate entries.
					this.transactionItemSummaries = new ArrayList<ProductItemSummary>();
					for(ProductItemSummary itemSum : piSummaryList)
					{
						ProductItemSummary loopItemSum = new ProductItemSummary(itemSum);
						transactionItemSummaries.add(loopItemSum);
					}
				} else {
					for(ProductItemSummary itemSum : piSummaryList)
					{
						// On later calls an entry equal to a stored summary adds to that summary's
						// count; for example, stored 2 plus incoming 3 gives 5.
						ProductItemSummary loopItemSum = this.getItem(itemSum);
						if(loopItemSum != null)
						{
							loopItemSum.setCount(loopItemSum.getCount()+itemSum.getCount());						
						} else {
							// An unmatched summary is stored as the same object the caller passed,
							// so a later equal summary in the same list adds its count to that
							// object.
							transactionItemSummaries.add(itemSum);
						}
					}
				}
			}
		} catch(Exception e) {
			logger.exception(null, e);
		}
	}

	public void addItems(ArrayList<ProductItem> piList)
	{
		try
		{
			// The list is created lazily, so passing an empty piList still leaves transactionItems
			// non-null.
			if(transactionItems == null)
				transactionItems = new ArrayList<ProductItem>();
				
			Iterator<ProductItem> items = piList.iterator();
			ProductItem item = null;
			// Tax is rebuilt only from the tax items in this batch, so a batch with no tax items
			// sets tax to 0.0 even if an earlier batch set it.
			this.tax = 0.0;
			while(items.hasNext())
			{
				item = items.next();
				// Tax items update tax but are never stored in transactionItems, so toXMLString
				// does not list them.
				if(item.isTax() == false)
				{
					transactionItems.add(item);
					//
					// Calculate the subtotal of the transaction for items in a sold state
					if(item.getState() == 5 ||
					   item.getState() == 1 ||
					   item.getState() == 3)
					{
						// Only items in states 1, 3 or 5 count toward subTotal; items in other
						// states are stored but add nothing. Tips are counted in subTotal as well
						// as in tips.
						this.subTotal += item.getSalePrice();
						
						// Check to see if the item is a tip and if so
						// increment the tip accumulator
						if(item.isTip() == true)
							this.tips += item.getSalePrice();
					}
				} else {
					this.tax += item.getSalePrice();
				}
			}
			
			// For example, a subTotal of 10.00 plus a 2.50 item in state 1 and a 0.20 tax item
			// gives subTotal 12.50, tax 0.20 and total 12.70.
			total = subTotal + getTax();
			
		} catch(Exception e) {
			logger.exception(null, e);
		}
	}
	
	public ProductItemSummary getItem(ProductItemSummary itemSum) 
	{
		ProductItemSummary prodItemSum = null;
		
		try
		{
			logger.method_entry_trace();
			
			// A null or empty summary list returns null without searching.
			if(this.transactionItemSummaries != null && this.transactionItemSummaries.size() > 0)
			{
				int i=0;
				boolean done = false;
				while(!done && i < transactionItemSummaries.size())
				{
					ProductItemSummary loopItem = transactionItemSummaries.get(i);
					// Matching uses ProductItemSummary.equals, and the loop stops at the first
					// match, so only the earliest equal entry is ever returned.
					if(loopItem.equals(itemSum))
					{
						done = true;
						prodItemSum = loopItem;
					}
					i++;
				}
			}
		} catch(Exception e) {
			logger.exception(null, e);
		}
		
		return(prodItemSum);
	}

	public ArrayList<ProductItem> getItems()
	{
		return transactionItems;
	}

	public int getVersion()
	{
		return version;
	}

	public void setD$100Count(int d$100Count)
	{
		this.d$100Count = d$100Count;
	}

	public int getD$100Count()
	{
		return d$100Count;
	}

	public void setD$50Count(int d$50Count)
	{
		this.d$50Count = d$50Count;
	}

	public int getD$50Count()
	{
		return d$50Count;
	}

	public void setD$20Count(int d$20Count)
	{
		this.d$20Count = d$20Count;
	}

	public int getD$20Count()
	{
		return d$20Count;
	}

	public void setD$10Count(int d$10Count)
	{
		this.d$10Count = d$10Count;
	}

	public int getD$10Count()
	{
		return d$10Count;
	}

	public void setD$5Count(int d$5Count)
	{
		this.d$5Count = d$5Count;
	}

	public int getD$5Count()
	{
		return d$5Count;
	}

	public void setD$1Count(int d$1Count)
	{
		this.d$1Count = d$1Count;
	}

	public int getD$1Count()
	{
		return d$1Count;
	}

	public void setQtrCount(int count)
	{
		this.qtrCount = count;
	}

	public int getQtrCount()
	{
		return qtrCount;
	}

	public void setDimeCount(int count)
	{
		this.dimeCount = count;
	}

	public int getDimeCount()
	{
		return dimeCount;
	}

	public void setNickelCount(int count)
	{
		this.nickelCount = count;
	}

	public int getNickelCount()
	{
		return nickelCount;
	}

	public void setPennyCount(int count)
	{
		this.pennyCount = count;
	}

	public int getPennyCount()
	{
		return pennyCount;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public void removeTips()
	{
		try
		{
			logger.method_entry_trace();
			
			// Tips are gathered first and removed afterwards, because removing from
			// transactionItems while its iterator is running would throw
			// ConcurrentModificationException.
			ArrayList<ProductItem> tipList = new ArrayList<ProductItem>();
			
			// Find all of the items that are tips
			Iterator<ProductItem> i = transactionItems.iterator();
			while(i.hasNext())
			{
				ProductItem pi = i.next();
				if(pi.isTip())
				{
					tipList.add(pi);
				}
			}
			
			// Remove them from the transaction
			i = tipList.iterator();
			while(i.hasNext())
			{
				ProductItem pi = i.next();
				// Each remove call drops one equal element. An object listed n times appears n
				// times in tipList, so all n copies are removed. Totals are left as they were, so
				// call recalculateTotal afterwards. A null item list throws, and the exception is
				// logged.
				transactionItems.remove(pi);
			}
			
		} catch(Exception e) {
			logger.exception(null, e);
		}
	}

	public void recalculateTotal()
	{
		try
		{
			logger.method_entry_trace();
			
			// Rebuild tips, subtotal and total from the current items
			this.tips = 0.0;
			// Tax is not reset, so the last tax figure from addItems or a setter carries into the
			// new total.
			this.total = 0.0;
			this.subTotal = 0.0;
			
			Iterator<ProductItem> i = transactionItems.iterator();
			while(i.hasNext())
			{
				ProductItem pi = i.next();
				// Every item counts here whatever its state, unlike addItems. For example, a 4.00
				// item and a 1.00 tip with tax 0.40 give subTotal 5.00, tips 1.00 and total 5.40.
				subTotal += pi.getSalePrice();
				if(pi.isTip())
				{
					tips += pi.getSalePrice();
				}
			}
			total = subTotal + getTax();
			
		} catch(Exception e) {
			logger.exception(null, e);
		}
	}
	
	public void pciComply()
	{
		try
		{
			logger.method_entry_trace();
			
			// Without payment data this does nothing; otherwise the work is handed to
			// EncryptedPaymentData.pciComply.
			if(this.epd != null)
			{
				this.epd.pciComply();
			}
		} catch(Exception e) {
			logger.exception(null, e);
		}
	}
	
	public String toXMLString()
	{
		String transString = null;
		
		try
		{
			logger.method_entry_trace();
			
			// Elements follow the tag names that the XML constructor reads. Text is appended
			// without escaping, so values with markup characters change the element structure.
			StringBuilder sb = new StringBuilder();
			sb.append("<Transaction>\n");
			sb.append("<Version>" + version + "</Version>\n");
			// String concatenation turns a null field into the text null, so these unconditional
			// elements are always present.
			sb.append("<TransactionID>" + this.transactionID + "</TransactionID>\n");
			sb.append("<ClientCode>" + this.clientCode + "</ClientCode>\n");
			sb.append("<ClientName>" + this.clientName + "</ClientName>\n");
			if(this.eventName != null)
				sb.append("<Event>" + this.eventName + "</Event>\n");
			if(this.eventApiKey != null)
				sb.append("<EventApiKey>" + this.eventApiKey + "</EventApiKey>\n");
			sb.append("<ClerkID>" + this.clerkID + "</ClerkID>\n");
			sb.append("<OrderID>" + this.orderID + "</OrderID>\n");
			if(this.transactionType != null)
				sb.append("<TransactionType>" + this.transactionType + "</TransactionType>\n");
			if(transactionResult != null)
			{
				sb.append("<TransactionResult>" + this.transactionResult + "</TransactionResult>\n");
			} else {
				sb.append("<TransactionResult>NOT SUBMITTED</TransactionResult>\n");
			}
			// CASH and CREDIT are the words written here; the parser treats anything other than
			// cash as non-cash.
			if(this.cash == true)
			{
				sb.append("<Type>CASH</Type>\n");
			} else {
				sb.append("<Type>CREDIT</Type>\n");
			}
			if(this.rfidTagID != null)
				sb.append("<RFIDTAG>" + this.rfidTagID + "</RFIDTAG>\n");
			
			// The PIN is written in its string-encoded encrypted form, which the XML constructor
			// turns back into bytes with stringToByteArray.
			String encryptedPin = this.getEncryptedRfidPinAsString();
			if(encryptedPin != null)
				sb.append("<RFIDPIN>" + encryptedPin + "</RFIDPIN>\n");
			
			if(this.cardPresentLoginID != null)
				sb.append("<CardPresentLoginID>" + this.cardPresentLoginID + "</CardPresentLoginID>\n");
			if(this.cardPresentTransactionKey != null)
				sb.append("<CardPresentTransactionKey>" + this.cardPresentTransactionKey + "</CardPresentTransactionKey>\n");
			if(this.cardNotPresentLoginID != null)
				sb.append("<CardNotPresentLoginID>" + this.cardNotPresentLoginID + "</CardNotPresentLoginID>\n");
			if(this.cardNotPresentTransactionKey != null)
				sb.append("<CardNotPresentTransactionKey>" + this.cardNotPresentTransactionKey + "</CardNotPresentTransactionKey>\n");
			
			// A receiptStatus outside 0 to 3 matches no case, so no ReceiptStatus element is
			// written.
			switch(receiptStatus)
			{
			case RECEIPT_NONE:
				sb.append("<ReceiptStatus>NONE</ReceiptStatus>\n");
				break;
			case RECEIPT_PRINTED:
				sb.append("<ReceiptStatus>PRINTED</ReceiptStatus>\n");
				break;
			case RECEIPT_EMAILED:
				sb.append("<ReceiptStatus>EMAILED</ReceiptStatus>\n");
				break;	
			case RECEIPT_EMAIL_ERROR:
				sb.append("<ReceiptStatus>EMAIL ERROR</ReceiptStatus>\n");
				break;
			}
			if(this.receiptEmailAddress != null)
				sb.append("<ReceiptEmailAddress>" + this.receiptEmailAddress + "</ReceiptEmailAddress>\n");
				
			if(this.tab == true)
			{
				sb.append("<Tab>YES</Tab>\n");
			} else {
				sb.append("<Tab>NO</Tab>\n");
			}
			if(this.tabStatus != null)
			{
				sb.append("<TabStatus>" + this.tabStatus + "</TabStatus>\n");
			}
			if(this.tabName != null)
			{
				sb.append("<TabName>" + this.tabName + "</TabName>\n");
			}
			sb.append("<BatteryLevel>" + this.batteryLevel + "</BatteryLevel>\n");
			sb.append("<EmployeeDiscountPercentage>" + this.employeeDiscountPercentage + "</EmployeeDiscountPercentage>\n");
			
			// These nested blocks come from the payment and device objects' own toXMLString
			// methods. The constructor reads DeviceInfo from the whole Transaction content and
			// EncryptedPaymentData from its own tag.
			if(epd != null)
				sb.append(this.epd.toXMLString());
			if(deviceInfo != null)
				sb.append(this.deviceInfo.toXMLString());
			
			// The TransactionItems wrapper is written only when the list exists, so a null list
			// and an empty list give different XML.
			if(transactionItems != null)
			{
				sb.append("<TransactionItems>\n");
				Iterator<ProductItem> i = transactionItems.iterator();
				while(i.hasNext())
				{
					ProductItem pi = i.next();
					sb.append(pi.toXMLString() + "\n");
				}
				sb.append("</TransactionItems>\n");
			}
			// Doubles are written with Double.toString, so 12.7 appears as 12.7 and not as 12.70.
			sb.append("<Tips>" + this.tips + "</Tips>\n");
			sb.append("<Tax>" + this.tax + "</Tax>\n");
			sb.append("<SubTotal>" + this.subTotal + "</SubTotal>\n");
			sb.append("<Total>" + this.total + "</Total>\n");
			DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
			if(transactionOccuranceUnixTimeStamp != null)
			{
				sb.append("<TransactionOccuranceUnixTimeStamp>" + transactionOccuranceUnixTimeStamp + "</TransactionOccuranceUnixTimeStamp>\n");
			} else {
				sb.append("<TransactionOccuranceUnixTimeStamp>0</TransactionOccuranceUnixTimeStamp>\n");				
			}
			if(transactionProcessedUnixTimeStamp != null)
			{
				sb.append("<TransactionProcessedUnixTimeStamp>" + transactionProcessedUnixTimeStamp + "</TransactionProcessedUnixTimeStamp>\n");
			} else {
				sb.append("<TransactionProcessedUnixTimeStamp>0</TransactionProcessedUnixTimeStamp>\n");				
			}
			if(cloudArrivalUnixTimeStamp != null)
			{
				sb.append("<CloudArrivalUnixTimeStamp>" + cloudArrivalUnixTimeStamp + "</CloudArrivalUnixTimeStamp>\n");
			} else {
				sb.append("<CloudArrivalUnixTimeStamp>0</CloudArrivalUnixTimeStamp>\n");				
			}
			if(tabletCurrentTimeStamp != null)
				sb.append("<TabletCurrentTimeStamp>" + tabletCurrentTimeStamp + "</TabletCurrentTimeStamp>\n");
			// A null Date is written as 0, and the parser reads 0 back as Date(0) rather than
			// null.
			if(transactionOccuranceTimeStamp != null)
			{
				sb.append("<TransactionOccuranceTimeStamp>" + formatter.format(transactionOccuranceTimeStamp) + "</TransactionOccuranceTimeStamp>\n");
			} else {
				sb.append("<TransactionOccuranceTimeStamp>0</TransactionOccuranceTimeStamp>\n");				
			}
			if(transactionProcessedTimeStamp != null)
			{
				sb.append("<TransactionProcessedTimeStamp>" + formatter.format(transactionProcessedTimeStamp) + "</TransactionProcessedTimeStamp>\n");
			} else {
				sb.append("<TransactionProcessedTimeStamp>0</TransactionProcessedTimeStamp>\n");				
			}
			if(cloudArrivalTimeStamp != null)
			{
				sb.append("<CloudArrivalTimeStamp>" + formatter.format(cloudArrivalTimeStamp) + "</CloudArrivalTimeStamp>\n");
			} else {
				sb.append("<CloudArrivalTimeStamp>0</CloudArrivalTimeStamp>\n");				
			}
			// Denomination info
			sb.append("<d$100Count>" + d$100Count + "</d$100Count>\n");
			// All ten counts are always written, even when they are zero, so reading with
			// DENOMINATION_INFO restores them exactly.
			sb.append("<d$50Count>" + d$50Count + "</d$50Count>\n");
			sb.append("<d$20Count>" + d$20Count + "</d$20Count>\n");
			sb.append("<d$10Count>" + d$10Count + "</d$10Count>\n");
			sb.append("<d$5Count>" + d$5Count + "</d$5Count>\n");
			sb.append("<d$1Count>" + d$1Count + "</d$1Count>\n");
			sb.append("<qtrCount>" + qtrCount + "</qtrCount>\n");
			sb.append("<dimeCount>" + dimeCount + "</dimeCount>\n");
			sb.append("<nickelCount>" + nickelCount + "</nickelCount>\n");
			sb.append("<pennyCount>" + pennyCount + "</pennyCount>\n");
			
			sb.append("</Transaction>\n\n");
		
			transString = sb.toString();
		} catch(Exception e) {
			logger.exception(null, e);
		}
		// Returns null when building the XML throws; the exception is logged.
		return transString;
	}

	public String getRFIDTagID()
	{
		return rfidTagID;
	}

	public void setRFIDTag(String tagId)
	{
		rfidTagID = tagId;
	}

	/**
	 * Returns null when no PIN is stored, and the literal text NULL when decryption or UTF-8
	 * decoding throws.
	 */
	public String getRfidPin()
	{
		String result = null;
		
		try
		{
			byte [] fnData = null;
	
			if(this.encryptedRfidPin != null)
			{
				// The argument 2 must match the one setRfidPin passes to encrypt, or the bytes
				// will not decrypt back to the PIN.
				fnData = eu.decrypt(this.encryptedRfidPin, 2);
				result = new String(fnData, "UTF8");
			}
		} catch(Exception e) {
			logger.exception(null, e);
			result = "NULL";
		}
	
		return(result);
	}

	public void setRfidPin(String pin) throws UnsupportedEncodingException
	{
		if(pin != null)
		{
			// A null pin leaves any stored PIN unchanged. The PIN is encoded as UTF-8 to match the
			// decoding in getRfidPin.
			this.encryptedRfidPin = eu.encrypt(pin.getBytes("UTF8"), 2);
		}
	}
	
	public String getEncryptedRfidPinAsString()
	{
		String eString = null;
		try
		{
			if(this.encryptedRfidPin != null)
			{
				// Produces the text form used in the RFIDPIN element. Returns null when no PIN is
				// stored or when the conversion throws.
				eString = GeneralUtilities.byteArrayToString(this.encryptedRfidPin);
			}
		} catch(Exception e) {
			logger.exception(null, e);
		}
		return eString;
	}

	public String getEventApiKey()
	{
		return eventApiKey;
	}

	/**
	 * The key is written by toXMLString only when it is non-null, and it is read back in the base
	 * section.
	 */
	public void setEventApiKey(String eventApiKey)
	{
		this.eventApiKey = eventApiKey;
	}
}
