/*
 * Models one sales tab: a list of ProductItemSummary rows with running totals for item count,
 * taxes and total, plus the payment, authorization and client fields that go with it. A tab is
 * built from cloud tab info, from a name, from payment data, or from the XML that toXMLString
 * produces. Every change to a local tab is saved by serializing it to XML, encrypting it with
 * EncryptionUtilities, and writing it to a per-client file named by getTabFileName. A cloud tab
 * (local false) sends its comp through CloudTabActionTask, and this object receives the result in
 * CloudTabActionComplete. The running totals are updated step by step in addItem, removeItem and
 * addItemSummary; discountTab is the only method that rebuilds them from the rows.
 */
package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.asynctask.CloudTabActionTask;
import com.garbevia.bestring.interfaces.CloudTabActionTaskListener;
import com.garbevia.bestring.userinterface.containers.CategoryButtonManager;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class BestRingTab implements CloudTabActionTaskListener
{
	/**
	 * Status codes held in status; toXMLString writes them as REGULAR, COMPED, SPILLED or
	 * DISCOUNTED, and the XML constructor maps those words back to these codes.
	 */
	private static final int REGULAR_STATUS = 0;
	private static final int COMPED_STATUS = 1;
	private static final int SPILLED_STATUS = 2;
	private static final int DISCOUNTED_STATUS = 3;
	
	private FCSLogger
		logger = null;
	private Context 
		context = null;
	
	private ArrayList<ProductItemSummary>
		tabItems = null;
	private EncryptedPaymentData 
		epd = null;

	/**
	 * local decides whether changes are written to disk and whether compTab works on this object
	 * or sends a cloud command.
	 */
	private Boolean 
		locked = false,
		local = true;
	
	private boolean
			manuallyCreated = false;
	
	private String
		tabName = null,
		clientCode = null,
		clientTable = null,
		clerkCode = null,
		lockingClerkCode = null,
		authorizationCode = null,
		authorizationCardType = null,
		summary = null;

	private Date
		tabStartTimeStamp = null,
		tabClosedTimeStamp = null,
		tabProcessedTimeStamp = null;
	
	/**
	 * total is the sum of sale prices plus their computed tax; taxes holds only the tax part of
	 * that sum.
	 */
	private double 
		total = 0,
		taxes = 0,
		tips = 0,
		authAmount = 0,
		batteryLevel = 0,
		employeeDiscountPercentage = 0;
		
		
	/**
	 * Counts units rather than rows: a row with count 3 adds 3.
	 */
	private long
		numberOfItems = 0;
	
	private int 
		status = REGULAR_STATUS,
		receiptStatus = 0;

	private DeviceInfo
		deviceInfo = null;

	/**
	 * compTab builds the cloud command and its task here; this object is set as the task's
	 * listener.
	 */
	private CloudTabCommandAndData ctcad = null;
	private CloudTabActionResponse ctar = null;
	private CloudTabActionTask ctat = null;
	
	// Create a cloud tab from its cloud tab info
	public BestRingTab(Context mContext, CloudTabInfo cti)
	{
		logger = FCSLogger.getInstance();
		// save the context
		this.context = mContext;
		this.tabName = cti.getName();
		this.clientCode = cti.getClientCode();
		this.clientTable = cti.getClientTable();
		this.status = cti.getStatus();
		// The cached summary starts as the cloud status string, and getTabSummary(false) returns
		// it until it is recomputed.
		this.summary = cti.getStatusString();
		this.authAmount = cti.getAuthAmount();
		this.authorizationCode = cti.getAuthorizationCode();
		this.authorizationCardType = cti.getAuthorizationCardType();
		this.locked = cti.getLocked();
		this.lockingClerkCode = cti.getLockingClerkCode();
		this.total = cti.getTabTotal();
		this.local = false;
		this.tabStartTimeStamp = new Date();
		this.deviceInfo = new DeviceInfo(context);
	}
	
	// Create a new tab, saved to disk when local
	public BestRingTab(Context mContext, String tabName, Boolean local, boolean manuallyCreated)
	{
		logger = FCSLogger.getInstance();
		// save the context
		this.context = mContext;
		this.tabName = tabName;
		this.local = local;
		this.manuallyCreated = manuallyCreated;
		this.tabStartTimeStamp = new Date();
		this.deviceInfo = new DeviceInfo(context);
		if(this.local == true)
		{
			writeTabToDisk();
		}
	}
	
	// Create a new tab for the given payment data
	public BestRingTab(EncryptedPaymentData epData, Context mContext, Boolean local)
	{
		logger = FCSLogger.getInstance();
		// save the context
		this.context = mContext;
		this.epd = epData;
		this.local = local;
		this.tabStartTimeStamp = new Date();
		this.deviceInfo = new DeviceInfo(context);
	}
	
	// Create a BestRingTab from its XML representation
	public BestRingTab(String xmlString, Context mContext)
	{
		logger = FCSLogger.getInstance();
		
		try
		{
			logger.method_entry_trace();
			
			this.context = mContext;
			
			String 
				tabData = null, 
				paymentData = null;
			int
				i = 0,
				count = 0;
			ArrayList<String> 
				xmlTabItems = null;
			
			XMLParser parser = XMLParser.getInstance();
			tabData = parser.getTagValue("BestRingTab", xmlString, true);
			if(tabData != null)
			{
				// get ClerkCode
				this.clerkCode = parser.getTagValue("ClerkCode", tabData, true);
				
				// get ClientCode
				this.clientCode = parser.getTagValue("ClientCode", tabData, true);

				// get ClientName
				this.clientTable = parser.getTagValue("ClientName", tabData, true);

				// get TabName
				this.tabName = parser.getTagValue("TabName", tabData, true);

				// get Manually Created
				String manuallyCreatedString = parser.getTagValue("ManuallyCreated", tabData, true);
				// Accepts "yes" or "true" in any case; toXMLString writes YES or NO.
				if(manuallyCreatedString.toLowerCase().compareTo("yes") == 0)
				{
					this.manuallyCreated = true;
				}
				else if(manuallyCreatedString.toLowerCase().compareTo("true") == 0)
				{
					this.manuallyCreated = true;
				}
				
				// get Local
				this.local = false;
				String localString = parser.getTagValue("Local", tabData, true);
				if(localString.toLowerCase().compareTo("yes") == 0)
				{
					this.local = true;
				}
				else if(localString.toLowerCase().compareTo("true") == 0)
				{
					this.local = true;
				}

				// get TabStartTime
				String timestamp = parser.getTagValue("TabStartTime", tabData, true);
				// Uses the same FULL/FULL date-time style as toXMLString, so the text depends on
				// the device's default locale; if the tag is absent, tabStartTimeStamp stays null.
				DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
				if(timestamp != null)
				{
					this.tabStartTimeStamp = formatter.parse(timestamp);
				}
				
				// get Total
				this.total = Double.valueOf(parser.getTagValue("Total", tabData, true));
				
				// get Taxes
				this.taxes = Double.valueOf(parser.getTagValue("Taxes", tabData, true));

				// get Tips
				this.tips = Double.valueOf(parser.getTagValue("Tips", tabData, true));
				
				// get totalAuthorized
				this.authAmount = Double.valueOf(parser.getTagValue("AuthorizedAmount", tabData, true));

				// get AuthorizationCode
				this.authorizationCode = parser.getTagValue("AuthorizationCode", tabData, true);
				
				// get AuthorizationCardType
				this.authorizationCardType = parser.getTagValue("AuthorizationCardType", tabData, true);
				
				// get Status
				String statusString = parser.getTagValue("Status", tabData, true);
				// Any status word other than COMPED, SPILLED or DISCOUNTED, and a missing tag,
				// leave the tab at REGULAR_STATUS.
				this.status = REGULAR_STATUS;
				if(statusString != null)
				{
					if(statusString.compareTo("COMPED") == 0)
						this.status = COMPED_STATUS;
					else if(statusString.compareTo("SPILLED") == 0)
						this.status = SPILLED_STATUS;
					if(statusString.compareTo("DISCOUNTED") == 0)
						this.status = DISCOUNTED_STATUS;
				}

				// get EncryptedPaymentInfo
				paymentData = parser.getTagValue("EncryptedPaymentData", tabData, true);
				if(paymentData != null)
				{
					this.epd = new EncryptedPaymentData();
					this.epd.parseFromXMLString(paymentData);
				}
				
				// The stored rows can include the tax row that getItems inserts, because
				// toXMLString writes whatever tabItems holds at the time.
				String tabItemsString = parser.getTagValue("TabItems", tabData, true);
				
				// get the xml of each tab item
				xmlTabItems = parser.getTagValues("ProductItemSummary", tabItemsString, true);
				if(xmlTabItems != null)
				{
					if(xmlTabItems.size() > 0)
					{
						this.tabItems = new ArrayList<ProductItemSummary>();
						count = xmlTabItems.size();
						for(i = 0; i < count; i++)
						{
							String itemString = xmlTabItems.get(i);
							ProductItemSummary piSum = new ProductItemSummary(itemString);
							this.tabItems.add(piSum);
							// numberOfItems is rebuilt from the counts of non-Tax rows; for
							// example, rows with counts 2 and 3 plus a Tax row give 5.
							if(piSum.getProductItem().getType().compareTo("Tax") != 0)
								this.numberOfItems = this.numberOfItems + piSum.getCount();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}

	/**
	 * Adds each ShoppingCart item through addItem and then writes the file once; the cart itself
	 * is left unchanged here.
	 */
	public void addCart()
	{
		try
		{
			logger.method_entry_trace();
			ShoppingCart cart = ShoppingCart.getInstance();
			
			// get the items from the cart, and add them
			ArrayList<ProductItem> pList = cart.getItems();
			if(pList != null)
			{
				for(final ProductItem pi : pList)
				{
					this.addItem(pi);
				}
			}
			
			if(local == true)
			{
				writeTabToDisk();
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	/**
	 * Merges the other tab's rows through addItemSummary. brt.getItems() sorts brt and puts its
	 * tax row first, and addItemSummary folds that row's prices into this tab's tax row.
	 */
	public void addTab(BestRingTab brt)
	{
		try
		{
			logger.method_entry_trace();
			
			// get the items from the other tab, and add them
			ArrayList<ProductItemSummary> brtItems = brt.getItems();
			if(brtItems != null)
			{
				for(final ProductItemSummary pis : brtItems)
				{
					this.addItemSummary(pis);
				}
			}
						
			if(local == true)
			{
				writeTabToDisk();
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	/**
	 * For a Tax item, its prices are added to the first existing tax row, and count, taxes and
	 * total are left unchanged. Any other item joins the first row that is equal to it, or starts
	 * a new row. Tax is taxRate percent of the sale price, and only for state 5 or 1. For example,
	 * sale 10.00 at rate 8 gives taxes +0.80 and total +10.80. Nothing is written to disk here;
	 * callers do that.
	 */
	public void addItem(ProductItem item)
	{
		try
		{
			logger.method_entry_trace();
			
			boolean done = false;
			boolean found = false;
	
			if(tabItems != null)
			{
				int i = 0;
				// Stops at the first matching row or at the end of the list.
				while(!done && i < tabItems.size())
				{
					ProductItemSummary pis = tabItems.get(i);
					if(item.isTax())
					{
						if(pis.getProductItem().isTax())
						{
							done = true;
							found = true;
							pis.getProductItem().setRegularPrice(pis.getProductItem().getRegularPrice() + item.getRegularPrice());
							pis.getProductItem().setSalePrice(pis.getProductItem().getSalePrice() + item.getSalePrice());
						}
					}
					else
					{
						if(pis.getProductItem().equals(item))
						{
							done = true;
							found = true;
							pis.addItemToSummary(item);
							
							this.numberOfItems = this.numberOfItems + 1;
	
							double tax = 0;
							// Items in other states add a count but no tax; a negative sale price
							// adds nothing to total.
							if(item.getState() == 5 || item.getState() == 1)
							{
								tax = (item.getTaxRate()/100.0) * item.getSalePrice();
								this.taxes += tax;
							}
							if(item.getSalePrice() >= 0)
								this.total += (item.getSalePrice() + tax);
						}
					}
					i += 1;
					if(i >= tabItems.size())
					{
						done = true;
					}
				}
				
				// not yet on the tab, add a new summary for it
				if(!found)
				{
					ProductItemSummary pis = new ProductItemSummary(item);
					tabItems.add(pis);
	
					this.numberOfItems = this.numberOfItems + 1;
	
					double tax = 0;
					if(item.getState() == 5 || item.getState() == 1)
					{
						tax = (item.getTaxRate()/100.0) * item.getSalePrice();
					}
					this.taxes += tax;
					if(item.getSalePrice() >= 0)
						this.total += (item.getSalePrice() + tax);
				}
			}
			else
			{
				tabItems = new ArrayList<ProductItemSummary>();
				ProductItemSummary pis = new ProductItemSummary(item);
				tabItems.add(pis);
				this.numberOfItems = this.numberOfItems + 1;
	
				if(!pis.getProductItem().isTax())
				{
					double tax = 0;
					if(item.getState() == 5 || item.getState() == 1)
					{
						tax = (item.getTaxRate()/100.0) * item.getSalePrice();
					}
					this.taxes += tax;
					if(item.getSalePrice() >= 0)
						this.total += (item.getSalePrice() + tax);
				}
			}			
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	/**
	 * Removes one unit from the first row equal to item and drops the row when its count reaches
	 * 0. The subtracted tax is taxRate percent of the sale price, whatever the item's state. This
	 * expects tabItems to hold at least one row; otherwise the exception is only logged.
	 */
	public void removeItem(ProductItem item)
	{
		try
		{
			logger.method_entry_trace();
			
			boolean done = false;
	
			int i = 0;
			while(!done)
			{
				ProductItemSummary pis = tabItems.get(i);
				if(pis.getProductItem().equals(item))
				{
					done = true;
					pis.removeItemFromSummary(item);
					if(pis.getCount() == 0)
						tabItems.remove(pis);
					this.numberOfItems = this.numberOfItems - 1;
					
					// For example, sale 10.00 at rate 8 gives taxes -0.80 and total -10.80.
					double tax = (item.getTaxRate()/100.0) * item.getSalePrice();
					this.taxes -= tax;
					this.total -= (item.getSalePrice() + tax);
				}
				i += 1;
				if(i >= tabItems.size())
				{
					done = true;
				}
			}
			
			// An emptied tab goes back to regular status, whatever comp, spill or discount it had.
			if(this.numberOfItems == 0)
				this.status = REGULAR_STATUS;
			
			if(local == true)
			{
				writeTabToDisk();
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	/**
	 * Removal must come before Comp() so that the equals match and the subtracted amounts use the
	 * item as it was; the item is then re-added in its new state. removeItem has already written a
	 * local tab once, so the file is written twice.
	 */
	public void compItem(ProductItem item)
	{
		try
		{
			logger.method_entry_trace();
			
			this.removeItem(item);
			item.Comp();
			this.addItem(item);
			if(local == true)
				writeTabToDisk();
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	/**
	 * Same remove, change, re-add order as compItem, using Spill().
	 */
	public void spillItem(ProductItem item)
	{
		try
		{
			logger.method_entry_trace();
			
			this.removeItem(item);
			item.Spill();
			this.addItem(item);
			if(local == true)
				writeTabToDisk();
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	/**
	 * Same remove, change, re-add order as compItem, using Discount().
	 */
	public void empDiscItem(ProductItem item)
	{
		try
		{
			logger.method_entry_trace();
			
			this.removeItem(item);
			item.Discount();
			this.addItem(item);
			if(local == true)
				writeTabToDisk();
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	/**
	 * Merges a whole row: count, tax and total come from the summary's getCount, getTax and
	 * getTotal rather than being recomputed. A Tax row only adds its prices to the existing tax
	 * row. New rows are built with the ProductItemSummary(ProductItemSummary) constructor.
	 */
	private void addItemSummary(ProductItemSummary itemSum)
	{
		try
		{
			logger.method_entry_trace();
			
			boolean done = false;
			boolean found = false;
			
			if(tabItems != null)
			{
				int i = 0;
				while(!done && i < tabItems.size())
				{
					ProductItemSummary pis = tabItems.get(i);
					if(itemSum.getProductItem().isTax())
					{
						if(pis.getProductItem().isTax())
						{
							done = true;
							found = true;
							pis.getProductItem().setRegularPrice(pis.getProductItem().getRegularPrice() + itemSum.getProductItem().getRegularPrice());
							pis.getProductItem().setSalePrice(pis.getProductItem().getSalePrice() + itemSum.getProductItem().getSalePrice());	
						}
					}
					else
					{
						if(pis.getProductItem().equals(itemSum.getProductItem()))
						{
							done = true;
							found = true;
							pis.setCount(pis.getCount() + itemSum.getCount());
							this.numberOfItems = this.numberOfItems + itemSum.getCount();
							this.taxes += itemSum.getTax();
							this.total += itemSum.getTotal();
						}
					}
					i += 1;
					if(i >= tabItems.size())
					{
						done = true;
					}
				}
				
				// not yet on the tab, add a copy of the summary
				if(!found)
				{
					ProductItemSummary pis = new ProductItemSummary(itemSum);
					tabItems.add(pis);
	
					this.numberOfItems = this.numberOfItems + itemSum.getCount();
					this.taxes += itemSum.getTax();
					this.total += itemSum.getTotal();
				}
			}
			else
			{
				tabItems = new ArrayList<ProductItemSummary>();
				ProductItemSummary pis = new ProductItemSummary(itemSum);
				tabItems.add(pis);
				this.numberOfItems = this.numberOfItems + itemSum.getCount();
				this.taxes += itemSum.getTax();
				this.total += itemSum.getTotal();
			}			
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
		
	/**
	 * For a local tab, every row is comped, taxes and total go to zero, numberOfItems is kept, and
	 * the file is written. For a cloud tab, a "tabcomp" command carrying the tab ID and the client
	 * and clerk codes runs asynchronously, and the local totals stay as they are.
	 */
	public void compTab()
	{
		try
		{
			logger.method_entry_trace();
			if(this.local == true)
			{
				// This also calls Comp() on the synthetic tax row if getItems has inserted one.
				for(final ProductItemSummary pis : tabItems)
				{
					pis.getProductItem().Comp();
				}
				this.total = 0;
				this.taxes = 0;
				
				this.status = COMPED_STATUS;
				writeTabToDisk();
			}
			else
			{
				logger.debug(null, "+++++++++ CLOUD TAB COMP +++++++++");
				ctcad = new CloudTabCommandAndData();
				ctcad.setTabID(getTabID());
				ctcad.setCommand("tabcomp");
				ctcad.setClientTable(clientTable);
				ctcad.setClerkCode(clerkCode);
				ctcad.setClientCode(clientCode);
										
				ctat = new CloudTabActionTask(context, ctcad);
				ctat.setListener(this);
				ctat.execute("CloudTabAction: COMP");
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}

	/**
	 * Only local tabs are spilled; for a cloud tab this does nothing.
	 */
	public void spillTab()
	{
		try
		{
			logger.method_entry_trace();
	
			if(this.local == true)
			{
				for(final ProductItemSummary pis : tabItems)
				{
					pis.getProductItem().Spill();
				}
				this.total = 0;
				this.taxes = 0;
				
				this.status = SPILLED_STATUS;
				writeTabToDisk();
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}

	/**
	 * Rebuilds taxes and total from every row. The percentage is applied only to non-tip, non-tax
	 * rows in state 5. Rows in states 0, 2 or 4 and the tax row add nothing. For example, a row
	 * with sale 9.00, count 2 and rate 10 adds tax 1.80 and total 19.80.
	 */
	public void discountTab(float percentage)
	{
		try
		{
			logger.method_entry_trace();

			if(this.local == true)
			{
				this.total = 0;
				this.taxes = 0;
				for(final ProductItemSummary pis : tabItems)
				{
					ProductItem pi = pis.getProductItem();
					if(!pi.isTip() && !pi.isTax() && pi.getState() == 5)
					{
						pi.setTabDiscountPercentage(percentage);
						pi.tabDiscount();
					}
					pis.calcTotal();
					if(!pi.isTax() && pi.getState() != 0 && pi.getState() != 2 && pi.getState() != 4)
					{
						double tax = (pi.getTaxRate()/100.0) * pi.getSalePrice() * pis.getCount();
						this.taxes += tax;
						this.total += ((pi.getSalePrice() * pis.getCount()) + tax);
					}
				}
				
				this.status = DISCOUNTED_STATUS;
				writeTabToDisk();
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
		
	/**
	 * Only for local tabs: the totals are reset and the list is dropped before wipeout, so
	 * emptyTab has nothing to clear and the file is deleted.
	 */
	public void deleteTab()
	{
		try
		{
			logger.method_entry_trace();

			if(this.local == true)
			{
				this.taxes = 0;
				this.tips = 0;
				this.total = 0;
				this.numberOfItems = 0;
				this.tabItems = null;
								
				this.wipeout();
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	public EncryptedPaymentData getEpd()
	{
		return epd;
	}
	/**
	 * Saves the change right away for local tabs, like the total, taxes, tips and authAmount
	 * setters; the other setters do not write.
	 */
	public void setEpd(EncryptedPaymentData epd)
	{
		logger.method_caller_trace();
		this.epd = epd;
		if(this.local == true)
			writeTabToDisk();
	}

	public Boolean isLocked()
	{
		return locked;
	}

	public void setLocked(Boolean locked)
	{
		this.locked = locked;
	}

	public Boolean isLocal()
	{
		return local;
	}

	public void setLocal(Boolean local)
	{
		this.local = local;
	}

	/**
	 * Uses tabName first, then "Last, First \tlastFour" from the payment data, then "UNKNOWN".
	 * compTab sends this value as the cloud tab ID.
	 */
	public String getTabID()
	{
		String
			ID = null;
		
		try
		{
			if(tabName != null)
			{	
				ID = tabName;
			}
			else if(epd != null)
			{
				ID = epd.getLastName() + ", " + epd.getFirstName() + " \t" + epd.getLastFour();
			}
			else
			{
				ID = "UNKNOWN";
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}

		return ID;
	}

	/**
	 * Chooses the name in the same order as getTabID, with underscores between the parts, then
	 * replaces spaces and appends "_tab.txt". For example, tabName "Table 4" gives
	 * "Table_4_tab.txt". Renaming the tab moves later writes and deletes to the new file name.
	 */
	public String getTabFileName()
	{
		String
			ID = null;
		
		try
		{
			if(tabName != null)
			{	
				ID = tabName;
			}
			else if(epd != null)
			{
				ID = epd.getLastName() + "_" + epd.getFirstName() + "_" + epd.getLastFour();
			}
			else
			{
				ID = "UNKNOWN";
			}
			ID = GeneralUtilities.str_replace(ID, " ", "_") + "_tab.txt";
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
		
		return ID;
	}

	/**
	 * Sorts in place and inserts a fresh tax row at index 0, then returns the tab's own list, so
	 * changes made by the caller change the tab.
	 */
	public ArrayList<ProductItemSummary> getItems()
	{
		sortTabItems();
		return tabItems;
	}

	/**
	 * Returns the count of the last row equal to item, or 0 when none matches.
	 */
	public int getItemCount(ProductItem item)
	{
		int count = 0;
		try
		{
			logger.method_entry_trace();
	
			for(final ProductItemSummary pis : tabItems)
			{
				ProductItem pi = pis.getProductItem();
				if(pi.equals(item))
					count = pis.getCount();
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
		
		return count;
	}

	/**
	 * Rebuilds the text only when asked or when nothing is cached yet. For example, 3 items with
	 * total 1234.5 give "3 Item(s), $1,234.50".
	 */
	public String getTabSummary(boolean recompute)
	{
		try
		{
			logger.method_entry_trace();

			if(recompute || this.summary == null)
			{
				this.summary = "0 Item(s),  $0.00";
	
				this.summary = numberOfItems + " Item(s), $";
				
				String
					s = null;
				
				NumberFormat formatter = new DecimalFormat("##,##0.00");
				s = formatter.format(total);
				this.summary += s;
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
		
		return this.summary;
	}
	
	public String getTabName()
	{
		return tabName;
	}

	public void setTabName(String tabName)
	{
		this.tabName = tabName;
	}

	public String getClientCode()
	{
		return clientCode;
	}

	public void setClientCode(String clientCode)
	{
		this.clientCode = clientCode;
	}

	public String getClientTable()
	{
		return clientTable;
	}

	public void setClientTable(String clientTable)
	{
		this.clientTable = clientTable;
	}

	public String getClerkCode()
	{
		return clerkCode;
	}

	public void setClerkCode(String clerkCode)
	{
		this.clerkCode = clerkCode;
	}

	public String getLockingClerkCode()
	{
		return lockingClerkCode;
	}

	public void setLockingClerkCode(String lockingClerkCode)
	{
		this.lockingClerkCode = lockingClerkCode;
	}

	public String getAuthorizationCode()
	{
		return authorizationCode;
	}

	/**
	 * Stores the full code. When payment data exists and the code contains a colon, only the text
	 * after the first colon is passed on; for example "A:12345" gives "12345".
	 */
	public void setAuthorizationCode(String authorizationCode)
	{
		this.authorizationCode = authorizationCode;
		
		if(epd != null
			&& authorizationCode != null)
		{
			int 
				start = authorizationCode.indexOf(":");
			if(start > -1)
			{
				String
					rawCode = authorizationCode.substring(start +1);
				
				epd.setAuthorizationCode(rawCode);
			}
		}
	}
	
	public int getStatus()
	{
		return status;
	}
	
	/**
	 * Regular status shows as "Total" here, while toXMLString writes it as REGULAR.
	 */
	public String getStatusString()
	{
		String 
			statusString = "REGULAR";

		switch (status)
		{
		case REGULAR_STATUS:
			statusString = "Total";
			break;
		case COMPED_STATUS:
			statusString = "COMPED";
			break;
		case SPILLED_STATUS:
			statusString = "SPILLED";
			break;
		case DISCOUNTED_STATUS:
			statusString = "DISCOUNTED";
			break;
		default:
			statusString = "REGULAR";
			break;
		}
			
		return statusString;
	}

	public double getBatteryLevel()
	{
		return batteryLevel;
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

	public int getReceiptStatus()
	{
		return receiptStatus;
	}

	public void setReceiptStatus(int receiptStatus)
	{
		this.receiptStatus = receiptStatus;
	}

	public DeviceInfo getDeviceInfo()
	{
		return deviceInfo;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo)
	{
		this.deviceInfo = deviceInfo;
	}

	public String getSummary()
	{
		return summary;
	}

	public void setSummary(String summary)
	{
		this.summary = summary;
	}

	public Date getTabStartTimeStamp()
	{
		return tabStartTimeStamp;
	}

	public void setTabStartTimeStamp(Date tabStartTimeStamp)
	{
		this.tabStartTimeStamp = tabStartTimeStamp;
	}

	public Date getTabClosedTimeStamp()
	{
		return tabClosedTimeStamp;
	}

	public void setTabClosedTimeStamp(Date tabClosedTimeStamp)
	{
		this.tabClosedTimeStamp = tabClosedTimeStamp;
	}

	public Date getTabProcessedTimeStamp()
	{
		return tabProcessedTimeStamp;
	}

	public void setTabProcessedTimeStamp(Date tabProcessedTimeStamp)
	{
		this.tabProcessedTimeStamp = tabProcessedTimeStamp;
	}

	public double getTotal()
	{
		return total;
	}

	public void setTotal(double total)
	{
		this.total = total;
		if(this.local == true)
		{
			writeTabToDisk();
		}
	}

	public double getTaxes()
	{
		return taxes;
	}

	public void setTaxes(double taxes)
	{
		this.taxes = taxes;
		if(this.local == true)
		{
			writeTabToDisk();
		}
	}

	public double getTips()
	{
		return tips;
	}

	public void setTips(double tips)
	{
		this.tips = tips;
		if(this.local == true)
		{
			writeTabToDisk();
		}
	}

	public long getNumberOfItems()
	{
		return numberOfItems;
	}

	public void setAuthAmount(double aAmount)
	{
		this.authAmount = aAmount;
		if(this.local == true)
		{
			writeTabToDisk();
		}
	}
	
	public double getAuthAmount()
	{
		return this.authAmount;
	}

	public String getAuthorizationCardType()
	{
		return this.authorizationCardType;
	}

	public void setAuthorizationCardType(String authorizationCardType)
	{
		this.authorizationCardType = authorizationCardType;
	}
	
	/**
	 * Writes the tags in the order the XML constructor reads them. Null string fields appear as
	 * the text "null" through string concatenation. Returns null if building the text throws.
	 */
	public String toXMLString()
	{
		String 
			xmlString = null,
			statusString = null;
		
		try
		{
			logger.method_entry_trace();	
			StringBuilder sb = new StringBuilder();
			sb.append("<BestRingTab>\n");
			sb.append("<ClerkCode>" + clerkCode + "</ClerkCode>\n");
			sb.append("<ClientCode>" + clientCode + "</ClientCode>\n");
			sb.append("<ClientName>" + clientTable + "</ClientName>\n");
			if(this.tabName != null)
				sb.append("<TabName>" + tabName + "</TabName>\n");
			if(manuallyCreated == true)
				sb.append("<ManuallyCreated>YES</ManuallyCreated>\n");
			else
				sb.append("<ManuallyCreated>NO</ManuallyCreated>\n");
			if(local == true)
				sb.append("<Local>YES</Local>\n");
			else
				sb.append("<Local>NO</Local>\n");
			DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
			sb.append("<TabStartTime>" + formatter.format(tabStartTimeStamp) + "</TabStartTime>\n");
			sb.append("<Total>" + total + "</Total>\n");
			sb.append("<Taxes>" + taxes + "</Taxes>\n");
			sb.append("<Tips>" + tips + "</Tips>\n");
			sb.append("<AuthorizedAmount>" + authAmount + "</AuthorizedAmount>\n");
			sb.append("<AuthorizationCode>" + authorizationCode + "</AuthorizationCode>\n");
			sb.append("<AuthorizationCardType>" + authorizationCardType + "</AuthorizationCardType>\n");

			// Unknown status codes are written as REGULAR.
			switch(status)
			{
			case REGULAR_STATUS:
				statusString = "<Status>REGULAR</Status>";
				break;
			case COMPED_STATUS:
				statusString = "<Status>COMPED</Status>";
				break;
			case SPILLED_STATUS:
				statusString = "<Status>SPILLED</Status>";
				break;
			case DISCOUNTED_STATUS:
				statusString = "<Status>DISCOUNTED</Status>";
				break;
			default:
				statusString = "<Status>REGULAR</Status>";
				break;
			}
			
			sb.append(statusString + "\n");
			if(epd != null)
				sb.append(epd.toXMLString() + "\n");
			sb.append("<TabItems>\n");
			if(tabItems != null)
			{
				for(final ProductItemSummary piSum : tabItems)
				{
					sb.append(piSum.toXMLString() + "\n");
				}
			}
			sb.append("</TabItems>\n");
			
			sb.append("</BestRingTab>\n\n");
			
			xmlString = sb.toString();
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}

		return xmlString;
	}
	
	
	/**
	 * Clears the rows and, for a local tab, deletes its file; the payment data is cleared for
	 * every tab. Totals are not reset here.
	 */
	public void wipeout()
	{
		try
		{
			logger.method_entry_trace();

			emptyTab();
			
			if(local == true)
			{
				String
					tabFileName = getTabFileName(),
					clientSubdir = LoginInfo.getInstance().getClientName().toLowerCase().replaceAll(" ", "_");
				File
					tmpFile = null, 
					clientFolder = context.getFileStreamPath(clientSubdir);
		
				tmpFile = new File(clientFolder.getAbsolutePath() + File.separator + tabFileName);
				tmpFile.getCanonicalFile().delete();
			}
						
			epd = null;
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}

	public void emptyTab()
	{
		if(tabItems != null)
			tabItems.clear();
	}	
	
	/**
	 * The XML text becomes UTF-8 bytes, is encrypted, is turned back into a string with
	 * byteArrayToString, and is written as UTF-8. The file sits in the app's private files area,
	 * under a subfolder named from the lowercased login client name with spaces replaced by
	 * underscores. Any failure is only logged.
	 */
	public void writeTabToDisk()
	{
		try
		{
			logger.method_entry_trace();

			String
				encryptedTabString = null,
				tabXmlString = toXMLString();
	
			// Encrypt the XML tab data.
			EncryptionUtilities
				eu = new EncryptionUtilities();
			byte[] encryptedTab = eu.encrypt(tabXmlString.getBytes("UTF8"), 3);
			encryptedTabString = GeneralUtilities.byteArrayToString(encryptedTab);
			
			String
				clientSubdir = LoginInfo.getInstance().getClientName().toLowerCase().replaceAll(" ", "_"),
				tabFileName = getTabFileName();
			File
				clientFolder = context.getFileStreamPath(clientSubdir);
			// mkdir creates only this one level, which sits directly under the private files
			// directory.
			if(!clientFolder.exists())
				clientFolder.mkdir();
			
			File
				tmpFile = new File(clientFolder.getAbsolutePath() + File.separator + tabFileName);
	
			// write to this file, replacing any previous content
			FileOutputStream
				fos = new FileOutputStream(tmpFile, false);
	
			byte[] transBytes = (new String(encryptedTabString)).getBytes("UTF8");
			
			fos.write(transBytes);
			fos.flush();
			fos.close();
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	/**
	 * Receives the cloud task's result. A "create" or "add" reply empties the shared ShoppingCart
	 * and clears the category buttons; other commands change nothing here.
	 */
	@Override
	public void CloudTabActionComplete(CloudTabActionResponse ctar)
	{
		try
		{
			logger.method_entry_trace();
	
			if(ctar.getCommand().compareTo("create") == 0 || ctar.getCommand().compareTo("add") == 0)
			{
				ShoppingCart cart = ShoppingCart.getInstance();
				cart.emptyCart();
				CategoryButtonManager cbManager = CategoryButtonManager.getInstance();
				cbManager.clearButtons();
			}
			else if(ctar.getCommand().compareTo("tabcomp") == 0)
			{
				ctar.getResponse();
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	/**
	 * Removes the tax row only if it sits at index 0, where the previous call put it. The rows are
	 * then sorted by ascending state and then by description, and a new tax row priced at the
	 * current taxes is put first. Repeated calls therefore keep a single tax row at the top.
	 */
	private void sortTabItems()
	{
		try
		{
			if(tabItems != null)
			{
				ProductItemSummary
					firstItem = tabItems.get(0);
				if(firstItem.getProductItem().isTax())
				{
					tabItems.remove(0);
				}
				
				Collections.sort(tabItems, 	new Comparator<ProductItemSummary>()
											{
												@Override
												public int compare(ProductItemSummary s1, ProductItemSummary s2)
												{
													int compDiff = (s1.getProductItem().getState() - s2.getProductItem().getState()); 
													if(compDiff == 0)
													{
														compDiff = s1.getProductItem().getDescription().compareTo(s2.getProductItem().getDescription());
													}
													return compDiff;
												}
											});
				
				ProductItem
					prod_item = new ProductItem();
								
				prod_item.setDescription("Total Tax: ");
				prod_item.setType("Tax");
				double tTax = this.taxes;
				prod_item.setRegularPrice(tTax);
				prod_item.setSalePrice(tTax);
				
				ProductItemSummary
					taxItem = new ProductItemSummary(prod_item);
				
				tabItems.add(0, taxItem);
			
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	/**
	 * Saved as ManuallyCreated YES or NO, and read back from "yes" or "true".
	 */
	public boolean isManuallyCreated() {
		return manuallyCreated;
	}

	public void setManuallyCreated(boolean manuallyCreated) {
		this.manuallyCreated = manuallyCreated;
	}
}
