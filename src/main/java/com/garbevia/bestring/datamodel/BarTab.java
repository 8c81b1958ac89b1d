package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.interfaces.ShoppingCartListener;
import com.garbevia.bestring.userinterface.containers.CategoryButtonManager;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * <p>The BarTab Class manages the addition and removal of product items from the bar tab. The bar tab is
 * persistent until terminated by wipeing out the customers name from the credit card system.</p>
 * 
 * <p><b>Classes used:</b><br>ProductItem<br>ShoppingCartListener<br>
 * ShoppingCartRecord</p>
 **/ 
public class BarTab {

	// Fields
	private Context context = null;
	/**
	 * Stays null until the first item is added or parsed, so callers of getItems must allow for
	 * null.
	 */
	private ArrayList<ProductItem> tabItems = null;
	private EncryptedPaymentData epd = null;
	private FCSLogger logger = null;
	private ArrayList<ShoppingCartListener> listeners = null;
	
	/**
	 * Creates a tab for the customer and moves the shopping cart's items onto it.
	 * 
	 * @param epData: EncryptedPaymentData object with customer information.
	 * @param context Application Context object.
	 */
	public BarTab(EncryptedPaymentData epData, Context context) {
		super();
		logger = FCSLogger.getInstance();
		this.context = context;
		// Logger, context and payment data must be set before addCartToTab. Each added item writes
		// the tab to a file named from the payment data, under the context's files directory.
		epd = epData;
		addCartToTab();
	}
	
	public BarTab(String xmlString, Context context) {
		super();
		
		String tabData = null;
		String paymentData = null;
		String tabItemsString = null;
		ArrayList<String> xmlTabItems = null;
		
		logger = FCSLogger.getInstance();
		
		try {
			logger.method_entry_trace();
			this.context = context;
			XMLParser parser = XMLParser.getInstance();
			
			// Expects the layout written by toXMLString: BarTab holding EncryptedPaymentData and
			// TabItems of ProductItem entries. Missing payment data leaves epd null, and no
			// ProductItem entries leave tabItems null. Nothing is written to disk here.
			tabData = parser.getTagValue("BarTab", xmlString, true);
			if (tabData != null) {
				paymentData = parser.getTagValue("EncryptedPaymentData", tabData, true);
				if (paymentData != null) {
					epd = new EncryptedPaymentData();
					epd.parseFromXMLString(paymentData);
				}
				tabItemsString = parser.getTagValue("TabItems", tabData, true);
				xmlTabItems = parser.getTagValues("ProductItem", tabItemsString, true);
				if (xmlTabItems != null && xmlTabItems.size() > 0) {
					tabItems = new ArrayList<ProductItem>();
					for (String itemString : xmlTabItems) {
						ProductItem pi = new ProductItem(itemString);
						tabItems.add(pi);
					}
				}
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}

	public void setEncryptedPaymentData(EncryptedPaymentData epData) {
		this.epd = epData;
	}
	
	/**
	 * @return Customer name for this tab.
	 */
	public String getTabName() {
		String name = null;
		
		try {
			// String.valueOf and StringBuilder.append turn a missing name part into the text
			// "null". A null epd is caught and the method returns null.
			name = new StringBuilder(String.valueOf(epd.getLastName()))
			.append(", ")
			.append(epd.getFirstName())
			.toString();		
		} catch (Exception exception) {
			logger.exception(null, exception);
		}
		return name;
	}
	
	/**
	 * @return Tab ID (customer name and last four card digits).
	 */
	public String getTabID() {
		String tabID = null;
		
		try {
			// The format is "Last, First", then a space, a tab and the last four card digits.
			tabID = new StringBuilder(String.valueOf(epd.getLastName()))
			.append(", ")
			.append(epd.getFirstName())
			.append(" ")
			.append("\t")
			.append(epd.getLastFour())
			.toString();
		} catch (Exception exception) {
			logger.exception(null, exception);
		}
		
		return tabID;
	}
	
	/**
	 * @return Tab card type.
	 */
	public String getTabCardType() {
		String cardType = null;
		
		try {
			cardType = epd.getCardType();
		} catch (Exception exception) {
			logger.exception(null, exception);
		}
		
		return cardType;
	}
	
	/**
	 * @return Will return the EncrypttedPaymentData object for this tab.
	 */
	public EncryptedPaymentData getEncryptedPaymentData() {
		return epd;
	}
	
	/**
	 * Add items from the ShoppingCart to the tab. Clear the ShoppingCart after the products have been added.
	 */
	public void addCartToTab() {
		
		try {
			logger.method_entry_trace();
			ShoppingCart cart = null;
			cart = ShoppingCart.getInstance();
			ArrayList<ProductItem> pList = 	cart.getItems();
			// Each item goes through addToTab, so the file is rewritten and listeners are notified
			// once per item. The cart is emptied only after every item has been moved. A failure
			// part way leaves the cart untouched and the items moved so far on the tab.
			for (ProductItem pi : pList) {
				addToTab(pi);
			}
			cart.emptyCart();
			CategoryButtonManager cbm = CategoryButtonManager.getInstance();
			cbm.clearButtons();
		} catch (Exception exception) {
			logger.exception(null, exception);
		}
	}
	
	/**
	 * Add a product item to the tab. Writes the tab to disk and notifies any ShoppingCartListener
	 * objects that are listening that the bar tab has been modified.
	 * 
	 * @param newItem: ProductItem to add to the tab.
	 */
	public void addToTab(ProductItem newItem) {
		if (this.tabItems == null) {
			this.tabItems = new ArrayList<ProductItem>();
		}
		this.tabItems.add(newItem);
		notifyListeners();
	}
	
	/**
	 * Remove a product item from the tab, if it exists. Notify any ShoppingCartListener objects that are
	 * listening if a product was found and removed from the tab.
	 * 
	 * @param item: ProductItem to remove from the tab.
	 */
	public void removeFromTab(ProductItem item) {
      
		Boolean done = null;
		ProductItem pi = null;
		Boolean removedSomething = null;
		
		try {
			if (item != null && this.tabItems != null) {
				done = false;
				removedSomething = false;
				int i = 0;
				while (!done) {
					pi = this.tabItems.get(i);
					// A match needs an equal description, regular price, sale price and state.
					// Only the first match is removed.
					if (pi.getDescription().compareTo(item.getDescription()) == 0) {
						if (pi.getRegularPrice() == item.getRegularPrice() && pi.getSalePrice() == item.getSalePrice()) {
							if (pi.getState() == item.getState()) {
								this.tabItems.remove(i);
								done = true;
								removedSomething = done;
							}
						}
					}
						
					// Increment counter, check for end of collection
					i++;
					if (i >= this.tabItems.size()) {
						done = true;
					}
				}
				
				// Listeners and the file are updated only when an item was actually removed.
				if (removedSomething) {
					notifyListeners();
				}
			}
		} catch (Exception exception) {
			logger.exception(null, exception);
		}
	}
	
	/**
	 * Remove all product items from the tab.
	 */
	public void emptyTab() {
		
		if (this.tabItems != null) {
			this.tabItems.clear();
			// Writes the now empty tab back to the same file, which is still named from epd.
			notifyListeners();
		}
	}
	
	/**
	 * Get all items in the tab.
	 * 
	 * @return Collection of ProductItem objects on the tab.
	 */
	public ArrayList<ProductItem> getItems() {
		return this.tabItems;
	}
	
	/**
	 * Returns a formatted string
	 * @return Item count and total sale price of the tab.
	 */
	public String getTabSummary() {

		// Returned as is when there is no item list. Sale prices are summed whatever the item
		// state, so 1.5 and 1000.0 give "2 Item(s),  $1,001.50".
		String summary = "0 Item(s),  $0.00";
		double total = 0;
		String s = null;
		StringBuilder sb = null;
		
		try {
			if (this.tabItems != null) {
				sb = new StringBuilder();
				sb.append(this.tabItems.size())
				.append(" Item(s),  $");
				for (ProductItem pi : this.tabItems) {
					total += pi.getSalePrice();
				}
				NumberFormat formatter = new DecimalFormat("##,##0.00");    
				s = formatter.format(total);
				sb.append(s);
				summary = sb.toString();
			}
		} catch (Exception exception) {
			logger.exception(null, exception);
		}
		return summary;
	}
	
	/**
	 * Retrieves a collection of ShoppingCartRecord objects to be used to populate the
	 * displayed list view.
	 * 
	 * @return Array of ShoppingCartRecord objects.
	 * 
	 * <p><b>Classes used:</b><br>ProductItem<br>ShoppingCartRecord</p>
	 **/ 
	public ArrayList<ShoppingCartRecord> getShoppingCartRecords() {
		
		ArrayList<ShoppingCartRecord> scrList = null;
		ArrayList<ProductItemSummary> piSummaryList = null;
		ProductItemSummary itemSummary = null;
		ShoppingCartRecord scr = null;
		NumberFormat formatter = null;
		String totalString = null;
		
		try {
			if (this.tabItems != null && this.tabItems.size() > 0) {

				// Items are grouped by description and state, so the same description at regular
				// price and as a comp shows as separate rows.
				for (ProductItem item : this.tabItems) {
					itemSummary = getItemSummary(item,piSummaryList);
					if (itemSummary != null) {
						itemSummary.addItemToSummary(item);
					} else {
						itemSummary = new ProductItemSummary(item);
						if (piSummaryList == null) {
							piSummaryList = new ArrayList<ProductItemSummary>();
						}
						piSummaryList.add(itemSummary);
					}
				}
				
				scrList = new ArrayList<ShoppingCartRecord>();
				formatter = new DecimalFormat("##,##0.00");
				for (ProductItemSummary piSummary : piSummaryList) {
					// Item states: 0 = comp, 1 = employee discount, 2 = spill
					switch (piSummary.getProductItem().getState()) {
						// Comp and spill rows always show $0.00, whatever the summary total.
						case 0: 
							totalString = "COMP $" + formatter.format(0) + " ";
							break;
						case 1:
							totalString = "Employee Discount $" + formatter.format(piSummary.getTotal()) + " ";
							break;
						case 2:
							totalString = "SPILL $" + formatter.format(0) + " ";
							break;
						default:
							totalString = "Regular Price $" + formatter.format(piSummary.getTotal()) + " ";
					}
					// Three grouped items give a label starting with "(3) ".
					scr = new ShoppingCartRecord("(" + piSummary.getCount() + ") " + piSummary.getProductItem().getDescription(),
							                     totalString , piSummary.getProductItem());
					scrList.add(scr);
				} // for (ProductItemSummary...
				piSummaryList.clear();
			}
		} catch (Exception exception) {
			logger.exception(null, exception);
		}
		// Null when the tab has no items.
		return scrList;
	}
	
	/**
	 * Add a ShoppingCartListener to the bar tab's listener collection.
	 * 
	 * @param newListener: ShoppingCartListener to listen for bar tab modifications.
	 */
	public void addListener(ShoppingCartListener newListener) {
		if (this.listeners == null) {
			this.listeners = new ArrayList<ShoppingCartListener>();
		}
		this.listeners.add(newListener);
	}
	
	/**
	 * Remove a ShoppingCartListener from the bar tab's listener collection.
	 * 
	 * @param existingListener: ShoppingCartListener to stop listening for bar tab modifications.
	 */
	public void removeListener(ShoppingCartListener existingListener) {
		
		ShoppingCartListener scl = null;
		boolean done = false;
		int i = 0;
		
		if (existingListener != null && this.listeners != null && this.listeners.size() > 0) {
			while (!done) {
				scl = this.listeners.get(i);
				// Listeners are matched by identity, and only the first occurrence is removed.
				if (scl == existingListener) {
					this.listeners.remove(i);
					done = true;
				}
				i++;
				if (i >= this.listeners.size()) {
					done = true;
				}
			}
		}
	}
	
	/**
	 * Render this object into a string used for writing to the encrypted file system.
	 * 
	 * 
	 * @return Formatted String containing the BarTab object's data.
	 */
	public String toXMLString() {
		
		String xmlString = null;
		StringBuilder sb = null;
		
		try {
			logger.method_entry_trace();
			sb = new StringBuilder(); 
			sb.append("<BarTab>\n");
			// Payment data is left out when epd is null. A null item list makes the loop throw, so
			// the catch leaves the result null.
			if (this.epd != null) {
				sb.append(this.epd.toXMLString() + "\n");
			}
			sb.append("<TabItems>\n");
			for (ProductItem pi : this.tabItems) {
				sb.append(pi.toXMLString() + "\n");
			}
			sb.append("</TabItems>\n");
			sb.append("</BarTab>\n\n");
			xmlString = sb.toString();
		} catch (Exception exception) {
			logger.exception(null, exception);
		}
		
		return xmlString;
	}
	
	/**
	 * Will empty the tab and delete the encrypted tab file on the device.
	 */
	public void wipeout() {
		String clientSubdir = null;
		String tabFileName = null;
		File clientFolder = null;
		File tmpFile = null;
		
		try {
			logger.method_entry_trace();
			// Order matters here. emptyTab rewrites the file, the delete then removes it, and epd
			// is cleared last because both file names are built from it.
			this.emptyTab();
			tabFileName = new StringBuilder(String.valueOf(this.epd.getLastName()))
        	.append("_")
        	.append(this.epd.getLastFour())
        	.append("_tab.txt")
        	.toString();
			// The folder and file name must match writeTabToDisk exactly. A client name "Main Bar"
			// gives the folder "main_bar".
			clientSubdir = LoginInfo.getInstance().getClientName();
	        clientSubdir = clientSubdir.toLowerCase();
	        clientSubdir = clientSubdir.replaceAll(" ","_");
	        clientFolder = context.getFileStreamPath(clientSubdir);
	        tmpFile = new File(new StringBuilder(clientFolder.getAbsolutePath())
	        .append(File.separator)
	        .append(tabFileName)
	        .toString());
	        tmpFile = tmpFile.getCanonicalFile();
	        tmpFile.delete();
			this.epd = null;
		} catch (Exception exception) {
			logger.exception(null, exception);
		}
		
	}
	
	/**
	 * Write the tab to disk and notify any ShoppingCartListener objects in the listeners collection
	 * that the bar tab has been modified.
	 */
	private void notifyListeners() {

		// The file is written before listeners run, so a listener that reads it sees the change.
		this.writeTabToDisk();
		if (this.listeners != null) {
			for (ShoppingCartListener scl : this.listeners) {
				scl.cartModified();
			}
		}
	}
	
	/**
	 * Finds the ProductItemSummary object in the collection that matches the parameter's description
	 * and state. The ProductItemSummary object will have a count of the number of times a particular
	 * item has been ordered.
	 * 
	 * @param item: ProductItem object to find a summary for.
	 * @param piList: Collection of ProductItemSummary objects.
	 * @return Matching ProductItemSummary, or null if none matches.
	 * 
	 * <p><b>Classes used:</b><br>[ProductItem] ProductItemSummary</p>
	 **/
	private ProductItemSummary getItemSummary(ProductItem item, ArrayList<ProductItemSummary> piList) {
		ProductItemSummary itemSummary = null;
		ProductItemSummary pis = null;
		
		try {			
			if (piList != null && piList.size() > 0) {
				int i = 0;
				boolean done = false;
				while (!done) {
					pis = piList.get(i);
					if (pis.getProductItem().getDescription().compareTo(item.getDescription()) == 0) {
						if (pis.getProductItem().getState() == item.getState()) {
							itemSummary = pis;
							done = true;
						}
					}
					i++;
					if (i >= piList.size()) {
						done = true;
					}
				}
			}
		} catch (Exception exception) {
			logger.exception(null, exception);
		}
		
		return itemSummary;
	}
	
	/**
	 * Write the bar tab's contents to the device's encrypted file system.
	 */
	private void writeTabToDisk() {
		String tabXmlString = null;
		EncryptionUtilities eu = null;
		byte[] encryptedTab = null;
		String encryptedTabString = null;
		String clientSubdir = null;
		String tabFileName = null;
		File clientFolder = null;
		File tmpFile = null;
		FileOutputStream fos = null;
		byte[] transBytes = null;
		
		try {
			logger.method_entry_trace();
			tabXmlString = this.toXMLString();
			eu = new EncryptionUtilities();
			// The XML is encrypted, the bytes are turned into a string, and that string's UTF-8
			// bytes are what reach the file.
			encryptedTab = eu.encrypt(tabXmlString.getBytes("UTF8"),3);
			encryptedTabString = GeneralUtilities.byteArrayToString(encryptedTab);
	        clientSubdir = LoginInfo.getInstance().getClientName();
	        clientSubdir = clientSubdir.toLowerCase();
	        clientSubdir = clientSubdir.replaceAll(" ","_");
	        // A null epd throws here and the catch logs it, so no file is written without payment
	        // data.
	        tabFileName = new StringBuilder(String.valueOf(this.epd.getLastName()))
	        	.append("_")
	        	.append(this.epd.getLastFour())
	        	.append("_tab.txt")
	        	.toString();
	        clientFolder = context.getFileStreamPath(clientSubdir);
	        if (!clientFolder.exists()) {
	        	// mkdir creates only this one level under the app's files directory.
	        	clientFolder.mkdir();
	        }
	        tmpFile = new File(new StringBuilder(clientFolder.getAbsolutePath())
	        	.append(File.separator)
	        	.append(tabFileName)
	        	.toString());
	        // Append is off, so each write replaces the whole file.
	        fos = new FileOutputStream(tmpFile,false);
	        transBytes = new String(encryptedTabString).getBytes("UTF8");
			fos.write(transBytes);
			fos.flush();
	        fos.close();
		} catch (Exception exception) {
			logger.exception(null, exception);
		}
	}
	
}
