/*
 * Holds one shared configuration for a client's event: feature flags, receipt text, payment login
 * values and the lists of product categories and items. parseFromXMLFile reads a file from the
 * app's private storage, pulls each value out of its ClientProductList element through XMLParser
 * and fills the fields. It then builds the items before the categories, passing this instance,
 * with its items already loaded, into each ProductCategory. Items whose description has a single
 * quote are reported with an alert and skipped, and an item whose SKU matches one already held is
 * dropped. wipeout resets most of the state before new data is parsed into the same instance.
 */
package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/* Singleton */
public class ClientProducts {
	
	/**
	 * Receipt modes stored in defaultReceipt; getDefaultReceiptOptionString maps each one to its
	 * display label.
	 */
	public static final int NO_RECEIPT = 0;
	public static final int PRINT_RECEIPT = 1;
	public static final int EMAIL_RECEIPT = 2;
	
	/**
	 * Created by the first getInstance call and then returned by every later call.
	 */
	private static ClientProducts clientProductsInstance = null;
	
	/**
	 * Set by parseFromXMLFile from the client file's tags; false until a file is parsed.
	 */
	private boolean	tabsAllowed = false;
	private boolean cloudTabs = false;
	private boolean fastCashEnabled = false;
	private boolean signedReceipts = false;
	private boolean lookForPrinters = false;
	private double employeeDiscountPercentage = 0.00;
	private String clientName = null;
	private String eventName = null;
	private String eventApiKey = null;
	/**
	 * Derived from the event name by replacing each space with an underscore, so "Spring Gala"
	 * becomes "Spring_Gala".
	 */
	private String tableName = null;
	private String removeCode = null;
	private String modifyCode = null;
	
	private String receiptLogo = null;
	private String receiptHeader = null;
	private String receiptAddress1 = null;
	private String receiptAddress2 = null;
	private String receiptPhone = null;
	private String receiptFooter = null;
	
	/**
	 * Card-present and card-not-present login and key pairs, copied from the file as text.
	 */
	private String cpLoginID = null;
	private String cpTransKey = null;
	private String cnpLoginID = null;
	private String cnpTransKey = null;
	
	private int defaultReceipt = NO_RECEIPT;
	/**
	 * Holds the label last computed by getDefaultReceiptOptionString; null until that method first
	 * finds a match.
	 */
	private String defaultReceiptString = null;
	
	/**
	 * Both lists stay null until the first add, so their getters can return null before any parse.
	 */
	private ArrayList<ProductCategory> categories = null;
	private ArrayList<ProductItem> items = null;
	
	private FCSLogger logger = null;
	
	private ClientProducts() {
		logger = FCSLogger.getInstance();
	}
	
	public static ClientProducts getInstance() {
		if (clientProductsInstance == null)
			clientProductsInstance = new ClientProducts();
		
		return clientProductsInstance;
	}
	
	public String getName() {
		return clientName;
	}

	public void setName(String newName) {
		// Copies the argument into a new String, so a null name throws NullPointerException.
		clientName = new String(newName);
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public double getEmployeeDiscountPercentage() {
		return employeeDiscountPercentage;
	}
	
	public void setEmployeeDiscountPercentage(double edp) {
		employeeDiscountPercentage = edp;
	}
	
	public ArrayList<ProductCategory> getCategories() {
		return categories;
	}
	
	public void addCategory(ProductCategory pg) {
		if (categories == null)
			categories = new ArrayList<ProductCategory>();
		
		categories.add(pg);
	}
	
	/**
	 * Scans in list order and returns the first category whose name equals the argument exactly,
	 * case included, or null when none does.
	 */
	public ProductCategory getCategory(String name) {
		ProductCategory cat = null;
		
		Boolean done = false;
		int i = 0;
		while (!done) {
			ProductCategory pg = categories.get(i);
			if (pg.getName().compareTo(name) == 0) {
				cat = pg;
				done = true;
			}
			
			i++;
			if (i >= categories.size())
				done = true;
		}
		
		return cat;
	}
	
	/**
	 * Returns the live list, so changes made by callers change the held items.
	 */
	public ArrayList<ProductItem> getItemss() {
		return items;
	}
	
	public void addItem(ProductItem pi) {
		if (items == null)
			items = new ArrayList<ProductItem>();
		
		items.add(pi);
	}
	
	/**
	 * Scans in list order and returns the first item whose description equals the argument
	 * exactly, case included, or null when none does.
	 */
	public ProductItem getItem(String descript) {
		ProductItem pi = null;
		
		boolean done = false;
		int i = 0;
		while (!done) {
			ProductItem item = items.get(i);
			if (item.getDescription().compareTo(descript) == 0) {
				pi = item;
				done = true;
			}
			
			i++;
			if (i >= items.size())
				done = true;
		}
		
		return pi;
	}

	public boolean areTabsAllowed() {
		return tabsAllowed;
	}

	public boolean cloudTabsAllowed() {
		return cloudTabs;
	}
	
	public boolean isFastCashEnabled() {
		return fastCashEnabled;
	}

	public void setCloudTabs(boolean cloudTabs) {
		this.cloudTabs = cloudTabs;
	}
	
	public boolean LooksForPrinters() {
		return lookForPrinters;
	}

	public void setLookForPrinters(boolean lookForPrinters) {
		this.lookForPrinters = lookForPrinters;
	}
	
	public String getRemoveCode() {
		return removeCode;
	}

	public String getModifyCode() {
		return modifyCode;
	}
	
	public String getReceiptLogo() {
		return receiptLogo;
	}

	public void setReceiptLogo(String receiptLogo) {
		this.receiptLogo = receiptLogo;
	}
	
	public boolean isSignedReceipts() {
		return signedReceipts;
	}
	
	public void setSignedReceipts(boolean signedReceipts) {
		this.signedReceipts = signedReceipts;
	}
	
	public String getReceiptHeader() {
		return receiptHeader;
	}

	public void setReceiptHeader(String receiptHeader) {
		this.receiptHeader = receiptHeader;
	}

	public String getReceiptAddress1() {
		return receiptAddress1;
	}

	public void setReceiptAddress1(String receiptAddress1) {
		this.receiptAddress1 = receiptAddress1;
	}

	public String getReceiptAddress2() {
		return receiptAddress2;
	}

	public void setReceiptAddress2(String receiptAddress2) {
		this.receiptAddress2 = receiptAddress2;
	}

	public String getReceiptPhone() {
		return receiptPhone;
	}

	public void setReceiptPhone(String receiptPhone) {
		this.receiptPhone = receiptPhone;
	}

	public String getReceiptFooter() {
		return receiptFooter;
	}

	public void setReceiptFooter(String receiptFooter) {
		this.receiptFooter = receiptFooter;
	}
	
	public int getDefaultReceiptMode() {
		return defaultReceipt;
	}
	
	public void setDefaultReceipt(int defReceipt) {
		defaultReceipt = defReceipt;
	}
	
	/**
	 * Labels the current mode, for example 1 gives "Print". A value outside the three modes leaves
	 * the label from the previous call, or null if there was none.
	 */
	public String getDefaultReceiptOptionString() {
		switch (defaultReceipt) {
		case NO_RECEIPT:
			defaultReceiptString = "No Receipt";
			break;
			
		case PRINT_RECEIPT:
			defaultReceiptString = "Print";
			break;
			
		case EMAIL_RECEIPT:
			defaultReceiptString = "Email";
			break;
		}
		return defaultReceiptString;
	}
	
	public String getCpLoginID() {
		return cpLoginID;
	}

	public void setCpLoginID(String cpLoginID) {
		this.cpLoginID = cpLoginID;
	}

	public String getCpTransKey() {
		return cpTransKey;
	}

	public void setCpTransKey(String cpTransKey) {
		this.cpTransKey = cpTransKey;
	}

	public String getCnpLoginID() {
		return cnpLoginID;
	}

	public void setCnpLoginID(String cnpLoginID) {
		this.cnpLoginID = cnpLoginID;
	}

	public String getCnpTransKey() {
		return cnpTransKey;
	}

	public void setCnpTransKey(String cnpTransKey) {
		this.cnpTransKey = cnpTransKey;
	}

	/**
	 * Reads the named file from the app's files directory into one string, keeping a newline after
	 * each line, then parses it. A missing file throws FileNotFoundException before any field
	 * changes.
	 */
	public void parseFromXMLFile(Context context, String xmlFileName) throws FileNotFoundException, IOException {
		String line = null;
		BufferedReader reader = null;
		
		File localFile = context.getFileStreamPath(xmlFileName);
		logger.debug(null, localFile.getAbsolutePath());
		
		StringBuilder mlSB = new StringBuilder();
		reader = new BufferedReader(new FileReader(localFile));
		while ((line=reader.readLine()) != null)
			mlSB.append(line + "\n");
		
		reader.close();
		
		String mlString = mlSB.toString();
		
		XMLParser parser = XMLParser.getInstance();
		// Most values below are looked up inside this element only; RemoveCode and ModifyCode are
		// looked up in the whole file.
		String cpl = parser.getTagValue("ClientProductList", mlString, true);
		
		String clientName = parser.getTagValue("Client", cpl, true);
		
		this.eventName = parser.getTagValue("Event", cpl, true);
		this.eventApiKey = parser.getTagValue("EventApiKey", cpl, true);
    	// The Event tag must be present, because tableName is derived from its value.
    	this.tableName = this.eventName.replaceAll(" ", "_");

		
		String edp = parser.getTagValue("EmployeeDiscountPercentage", cpl, true);
		
		ArrayList<String> categories = parser.getTagValues("Category", cpl, true);
		
		String itemList = parser.getTagValue("ItemList", cpl, true);
		// Each Item inside ItemList becomes one item string, turned into a ProductItem further
		// down.
		ArrayList<String> items = parser.getTagValues("Item", itemList, true);
		
		// Each flag below is true for "yes" or "true" in any case and false when its tag is
		// absent. Any other value leaves the flag as it was before this call, except fast cash,
		// which any other value turns off.
		String tabsAllowedString = parser.getTagValue("AllowTabs", cpl, true);
		if (tabsAllowedString != null) {
			if (tabsAllowedString.toLowerCase().compareTo("yes") == 0)
				tabsAllowed = true;
			else {
				if (tabsAllowedString.toLowerCase().compareTo("true") == 0)
					tabsAllowed = true;
			}
		} else
			tabsAllowed = false;
		
		String cloudTabsString = parser.getTagValue("CloudTabs", cpl, true);
		if (cloudTabsString != null) {
			if (cloudTabsString.toLowerCase().compareTo("yes") == 0)
				cloudTabs = true;
			else {
				if (cloudTabsString.toLowerCase().compareTo("true") == 0)
					cloudTabs = true;
			}
		} else
			cloudTabs = false;
		
		String fastCashEnabledString = parser.getTagValue("EnableFastCash", cpl, true);
		if (fastCashEnabledString != null) {
			if (fastCashEnabledString.toLowerCase().compareTo("yes") == 0)
				fastCashEnabled = true;
			else {
				fastCashEnabled = fastCashEnabledString.toLowerCase().compareTo("true") == 0;
			}
		} else
			fastCashEnabled = false;
		
		String lookForPrintersString = parser.getTagValue("LookForPrinters", cpl, true);
		if (lookForPrintersString != null) {
			if (lookForPrintersString.toLowerCase().compareTo("yes") == 0)
				lookForPrinters = true;
			else {
				if (lookForPrintersString.toLowerCase().compareTo("true") == 0)
					lookForPrinters = true;
			}
		} else
			lookForPrinters = false;
		
		// Looked up in the whole document rather than in cpl, so these tags are found even outside
		// ClientProductList.
		removeCode = parser.getTagValue("RemoveCode", mlString, true);
		modifyCode = parser.getTagValue("ModifyCode", mlString, true);
		
		String signedReceiptsString = parser.getTagValue("SignedReceipts", cpl, true);
		if (signedReceiptsString != null) {
			if (signedReceiptsString.toLowerCase().compareTo("yes") == 0)
				signedReceipts = true;
			else {
				if (signedReceiptsString.toLowerCase().compareTo("true") == 0)
					signedReceipts = true;
			}
		} else
			signedReceipts = false;
		
		receiptLogo = parser.getTagValue("ReceiptLogo", cpl, true);
		
		receiptHeader = parser.getTagValue("ReceiptHeader", cpl, true);
		receiptAddress1 = parser.getTagValue("ReceiptAddress1", cpl, true);
		receiptAddress2 = parser.getTagValue("ReceiptAddress2", cpl, true);
		receiptPhone = parser.getTagValue("ReceiptPhone", cpl, true);
		receiptFooter = parser.getTagValue("ReceiptFooter", cpl, true);
		
		String receiptMode = parser.getTagValue("DefaultReceipt", cpl, true);
		// Reset before matching, so an absent or unrecognised value gives no receipt. Matching
		// ignores case, so "EMAIL" selects EMAIL_RECEIPT.
		defaultReceipt = NO_RECEIPT;
		if (receiptMode != null) {
			if (receiptMode.toLowerCase().compareTo("print") == 0)
				defaultReceipt = PRINT_RECEIPT;
			else {
				if (receiptMode.toLowerCase().compareTo("email") == 0)
					defaultReceipt = EMAIL_RECEIPT;
				else {
					if (receiptMode.toLowerCase().compareTo("no receipt") == 0)
						defaultReceipt = NO_RECEIPT;
				}
			}
		}
		
		this.setName(clientName);
		// The percentage must be stored before the item loop, because each ProductItem is built
		// with it. A missing or non-numeric value throws here.
		this.setEmployeeDiscountPercentage(Double.valueOf(edp));
		
		cpLoginID = parser.getTagValue("CardPresentLoginID", cpl, true);
		cpTransKey = parser.getTagValue("CardPresentTransactionKey", cpl, true);
		cnpLoginID = parser.getTagValue("CardNotPresentLoginID", cpl, true);
		cnpTransKey = parser.getTagValue("CardNotPresentTransactionKey", cpl, true);

		ProductItem pi = null;
		// Items are appended to any already held. A second parse without wipeout keeps the old
		// entries and drops any new item whose SKU matches one of them.
		for (String itemString: items) {
			pi = new ProductItem(itemString, Double.valueOf(this.employeeDiscountPercentage));
			// A description containing a single quote is rejected with an alert and a log entry,
			// and the item is not added.
			if (pi.getDescription().indexOf('\'') > -1) {
				GeneralUtilities.showOKAlert(context, "Product Item '" + pi.getDescription() + "' contains a single quote, which is not allowed.", "Product Item '" + pi.getDescription() + "' ERROR.");
				logger.error(null, "Product Item '" + pi.getDescription() + "' contains a single quote, which is not allowed.");
			} else {
				// When two items share a SKU, the first one read is kept.
				if (!checkForDuplicateSKU(pi))
					this.addItem(pi);
			}
		}
		
		ProductCategory pc = null;
		for (String category: categories) {
			// Categories are built after every item has been added, and each receives this
			// instance and the context.
			pc = new ProductCategory(category, this, context);
			this.addCategory(pc);
		}
	}


	/**
	 * Clears the lists in place rather than replacing them, so references already handed out also
	 * become empty. Receipt text, payment values, event fields and the fast cash flag keep their
	 * values until the next parse overwrites them.
	 */
	public void wipeout() {
		try {
			tabsAllowed = false;
			cloudTabs = false;
			lookForPrinters = false;
			signedReceipts = false;
			clientName = null;
			tableName = null;
			employeeDiscountPercentage = 0.00;
			removeCode = null;
			modifyCode = null;
			
			if (categories != null)
				categories.clear();
			if (items != null)
				items.clear();
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	/**
	 * Returns false for a null or empty list; otherwise it walks the items in order, skips null
	 * entries and stops at the first SKU match.
	 */
	private boolean checkForDuplicateSKU(ProductItem pi) {
		boolean skuExists = false;
		
		if (items == null) {
			return skuExists;
		} else {
			if (items.size() == 0) {
				return skuExists;
			} else {
				ProductItem item = null;
				boolean done = false;
				int i = 0;
				while (!done) {
					item = items.get(i);
					if (item != null) {
						if (item.getSKU() == pi.getSKU()) {
							skuExists = true;
							done = true;
						}
					}
					
					i++;
					if (i >= items.size())
						done = true;
				}
				
				return skuExists;
			}
		}
	}
	
	public String getEventName() {
		return eventName;
	}


	public void setEventName(String name) {
		eventName = name;
	}


	public String getEventApiKey() {
		return eventApiKey;
	}


	public void setEventApiKey(String eventApiKey) {
		this.eventApiKey = eventApiKey;
	}
}
