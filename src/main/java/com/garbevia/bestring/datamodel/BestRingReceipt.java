package com.garbevia.bestring.datamodel;

import com.epson.eposprint.Builder;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.ConfigurationManager;
import com.garbevia.bestring.utilities.FCSLogger;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * BestRingReceipt ~ builds the printed receipt and the HTML formatted e-mail
 * receipt for a transaction.
 *
 */
public class BestRingReceipt
{
	private FCSLogger logger = null;
	private String printedReceiptText = null;

	private String imageLogoFileName = null;
	
	private ConfigurationManager cfgManager = null;

	/**
	 * Constructor for a BestRingReceipt object.
	 */
	public BestRingReceipt()
	{
		logger = FCSLogger.getInstance();
		cfgManager = ConfigurationManager.getInstance();
	}
	
	/**
	 * The receipt text is never assigned here, so this always returns null.
	 */
	public String getPrintedReceipt(BestRingTransaction brt)
	{
		String receipt = null;
		
		try
		{
			logger.method_entry_trace();
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
		
		return receipt;
	}
	
	/**
	 * Adds the receipt for the transaction to the Epson print builder.
	 * 
	 * @param brt Bestring transaction.
	 * @param epsonBuilder Epson print builder the receipt is added to.
	 * @return Always null, the receipt is written to the builder.
	 */
	public String buildPrintedReceipt(BestRingTransaction brt, Builder epsonBuilder)
	{
		String receipt = null;
		
		try
		{
			logger.method_entry_trace();
			
			// Created on the first non-tip item, so it stays null when every item is a tip.
			ArrayList<ProductItemSummary> piSummaryList = null;
			
			for (ProductItem item : brt.getItems())
			{
				// Skip tip items.
				
				if (item.isTip())
				{
					continue;
				}
				
				// Check to see if the item matches any item currently in summary list.
				
				ProductItemSummary itemSummary = getItemSummary(item, piSummaryList);
				
				// Items are grouped by description and state, so one description sold at two
				// states prints as two lines.
				if (itemSummary != null)
				{
					// Item already in summary, update price and count.
					
					itemSummary.addItemToSummary(item);
				}
				else
				{
					// Item not in summary list, add item to summary list.
					
					ProductItemSummary newItemSummary = new ProductItemSummary(item);
					
					if (piSummaryList == null)
					{
						piSummaryList = new ArrayList<ProductItemSummary>();
					}
					
					piSummaryList.add(newItemSummary);
				}
			}
			
			// Alignment values: 0 = left, 1 = center, 2 = right.
			
			epsonBuilder.addTextAlign(0);
			
			// Formats the header time in the device's default time zone, with the zone name at the
			// end.
			DateFormat formatter = new SimpleDateFormat("EEEEE, MM/dd/yy HH:mm:ss z");
			
			// No integer digit is forced, so 0.5 prints as "$.50" and 1234.5 prints as
			// "$1,234.50". The e-mail formatter prints "$0.50".
			DecimalFormat dollarFormatter = new DecimalFormat("$###,###,###.00");
			
			epsonBuilder.addText("Server : " + brt.getClerkID() + "\n");
			epsonBuilder.addText("DOB : " + formatter.format(brt.getTransactionOccuranceTimeStamp()) + "\n\n");
			
			epsonBuilder.addTextAlign(1);
			epsonBuilder.addText("SALE\n\n");
			epsonBuilder.addTextAlign(0);
			
			// Card details come from getEpd() only on non-cash sales. Cash sales print just
			// "CASH".
			if (!brt.isCash())
			{
				epsonBuilder.addText(brt.getEpd().getCardType() + "\n");
				epsonBuilder.addText("Card # " + brt.getEpd().getDisplayNumber() + "\n");
				epsonBuilder.addText(brt.getEpd().getLastName() + ", " + brt.getEpd().getFirstName() + "\n\n");
			}
			else
			{
				epsonBuilder.addText("CASH" + "\n\n");
			}
			
			long itemCount = 0;
			
			for (ProductItemSummary piSum : piSummaryList)
			{
				// Columns are 16, 13 and 11 characters wide plus separators. Longer values are not
				// cut off, so they push the later columns right.
				String itemSummary = String.format("%-16s %-13s %11s\n", piSum.getProductItem().getDescription(), piSum.getProductItem().getAbbrevStateString(), piSum.getCount() + " @ " + dollarFormatter.format(piSum.getProductItem().getSalePrice()));
			
				epsonBuilder.addText(itemSummary);
				
				// Counts the summarized quantities, so tip items never add to "# Items".
				itemCount = itemCount + piSum.getCount();
			}
			
			epsonBuilder.addFeedLine(1);
			epsonBuilder.addTextAlign(2);
			
			if (!brt.isCash())
			{
				// # Items : 1,  Subtotal : $74.00
				// Tips : $16.00
				// Total : $90.00
				
				epsonBuilder.addText("# Items : " + itemCount + ",  Subtotal : ");
				// In the ePOS-Print builder the second flag is underline. Each amount is
				// underlined, and the call after it switches the style back off.
				epsonBuilder.addTextStyle(0, 1, 0, 0);
				
				// The subtotal is the total minus the tips. For example, a total of 90.00 with
				// tips of 16.00 prints a subtotal of $74.00.
				epsonBuilder.addText(dollarFormatter.format(brt.getTotal() - brt.getTips()) + "\n");
				epsonBuilder.addTextStyle(0, 0, 0, 0);
				epsonBuilder.addText("Tips : ");
				epsonBuilder.addTextStyle(0, 1, 0, 0);
				epsonBuilder.addText(dollarFormatter.format(brt.getTips()) + "\n");
				epsonBuilder.addTextStyle(0, 0, 0, 0);
				epsonBuilder.addText("Total : ");
				epsonBuilder.addTextStyle(0, 1, 0, 0);
				epsonBuilder.addText(dollarFormatter.format(brt.getTotal()) + "\n\n");
				epsonBuilder.addTextStyle(0, 0, 0, 0);
			}
			else
			{
				// # Items : 1,  Total : $74.00
				
				epsonBuilder.addText("# Items : " + itemCount + ",  Total : ");
				epsonBuilder.addTextStyle(0, 1, 0, 0);
				// For cash, no tips line is printed, so the printed "Total" includes the tips, the
				// same way the card total does.
				epsonBuilder.addText(dollarFormatter.format(brt.getTotal()) + "\n\n");
				epsonBuilder.addTextStyle(0, 0, 0, 0);
			}
			epsonBuilder.addFeedLine(1);
			epsonBuilder.addTextAlign(1);
			// The transaction ID is printed as a symbol, and then as plain text below it.
			epsonBuilder.addSymbol(brt.getTransactionID(), 3, 12, 5, 5, 0);
			epsonBuilder.addFeedLine(1);
			epsonBuilder.addText("ID : " + brt.getTransactionID());
		}
		catch (Exception e)
		{
			// An exception partway through is only logged. The builder keeps whatever was added
			// before it.
			logger.exception(null, e);
		}
		
		return receipt;
	}
	
	/**
	 * Builds the HTML formatted receipt for this transaction.
	 * 
	 * @param brt ~ Bestring transaction item
	 * @return Complete receipt for this transaction in HTML format.
	 */
	private String getEmailReceipt(BestRingTransaction brt)
	{
		String receipt = null;
		
		try
		{
			logger.method_entry_trace();
			
			ArrayList<ProductItemSummary> piSummaryList = null;
			
			for (ProductItem item : brt.getItems())
			{
				// Skip tip items.  We show the tip total separated from the items total.
				
				if (item.isTip())
				{
					continue;
				}
				
				// Check to see if the item matches any item currently in summary list.
				
				ProductItemSummary itemSummary = getItemSummary(item, piSummaryList);
				
				if (itemSummary != null)
				{
					// Item already in summary, update price and count.
					
					itemSummary.addItemToSummary(item);
				}
				else
				{
					// Item not in summary list, add item to summary list.
					
					ProductItemSummary newItemSummary = new ProductItemSummary(item);
					
					if (piSummaryList == null)
					{
						piSummaryList = new ArrayList<ProductItemSummary>();
					}
					
					piSummaryList.add(newItemSummary);
				}
			}
			
			DecimalFormat dollarFormatter = new DecimalFormat("$###,###,##0.00");
			
			StringBuilder sb = new StringBuilder();
			
			sb.append("<div>\n");
			
			sb.append("\n<table border=\"1\" cellpadding=\"1\" cellspacing=\"0\" width=\"825\">\n");
			sb.append("\t<tbody>\n");
			sb.append("\t\t<tr>\n");
			sb.append("\t\t\t<th colspan=\"2\" align=\"CENTER\">\n");
			
			// Config values and transaction fields are put into the HTML exactly as they are.
			sb.append("\t\t\t\t<img src=\"" + cfgManager.getProperty("receiptHeaderImageURL") + "\" alt=\"\">\n");
			
			sb.append("\t\t\t</th>\n");
			sb.append("\t\t</tr>\n");
			sb.append("\t\t<tr>\n");
			
			sb.append("\t\t\t<th colspan=\"2\" align=\"LEFT\">" + cfgManager.getProperty("receiptHeaderText") + brt.getTransactionID() + "</th>\n");
			sb.append("\t\t</tr>\n");
			sb.append("\t\t<tr>\n");
			sb.append("\t\t\t<th colspan=\"2\" align=\"LEFT\">DATE :" + brt.getTransactionOccuranceTimeStamp().toString() + "</th>\n");
			sb.append("\t\t</tr>\n");
			sb.append("\t\t<tr>\n");
			sb.append("\t\t\t<th colspan=\"2\" align=\"LEFT\" width=\"200\">BILLING INFO</th>\n");
			sb.append("\t\t</tr>\n");
						
			if (!brt.isCash())
			{
				sb.append("\t\t<tr>\n");
				sb.append("\t\t\t<td colspan=\"2\" valign=\"TOP\">\n");
				
				// Any card type other than "mc", "amex" or "discover" is shown as VISA. The
				// comparison is case-sensitive.
				String cardType = "VISA";
				
				if (brt.getEpd().getCardType().compareTo("mc") == 0)
				{
					cardType = "MASTERCARD";
				}
				else if (brt.getEpd().getCardType().compareTo("amex") == 0)
				{
					cardType = "AMERICAN EXPRESS";
				}
				else if (brt.getEpd().getCardType().compareTo("discover") == 0)
				{
					cardType = "DISCOVER";
				}
				
				sb.append("\t\t\t\tCard Type :" + cardType + "<br>\n");
				sb.append("\t\t\t\tLast Name :" + brt.getEpd().getLastName() + "<br>\n");
				sb.append("\t\t\t\tCard Number (Last Four Digits) :" + brt.getEpd().getLastFour() + "<br>\n");
				sb.append("\t\t\t\tCard Expiration :" + brt.getEpd().getExpirationMonth() + "/" + brt.getEpd().getExpirationYear() + "<br>\n");
				sb.append("\t\t\t</td>\n");
				sb.append("\t\t</tr>\n");
			}
			else
			{
				sb.append("\t\t<tr>\n");
				sb.append("\t\t\t<td colspan=\"2\" valign=\"TOP\">\n");
				sb.append("\t\t\t\tCASH TRANSACTION<br>\n");
				sb.append("\t\t\t</td>\n");
				sb.append("\t\t</tr>\n");
			}

			sb.append("\t</tbody>\n");
			sb.append("\t</table>\n");
				
			sb.append("\t<table border=\"1\" cellpadding=\"1\" cellspacing=\"0\" width=\"825\">\n");
				
			sb.append("\t<tbody>\n");
			sb.append("\t\t<tr>\n");
			sb.append("\t\t\t<td colspan=\"6\">\n");
			sb.append("\t\t\t\t<b>" + brt.getClientName() + "</b>\n");
			sb.append("\t\t\t</td>\n");
			sb.append("\t\t</tr>\n");
			sb.append("\t\t<tr>\n");
			sb.append("\t\t\t<th colspan=\"2\" style=\"text-align:left\" align=\"LEFT\">SELECTION</th>\n");
			sb.append("\t\t\t<th style=\"text-align:center\" align=\"CENTER\">PRICE LEVEL</th>\n");
			sb.append("\t\t\t<th style=\"text-align:center\" align=\"CENTER\">QUANTITY</th>\n");
			sb.append("\t\t\t<th style=\"text-align:right\" align=\"RIGHT\">PRICE EACH</th>\n");
			sb.append("\t\t\t<th style=\"text-align:right\" align=\"RIGHT\">SUBTOTAL</th>\n");
			sb.append("\t\t</tr>\n");
			
			// ---------------------------------------------------------------------------------------------------------
					
			// Display list of items here.

			double subtotal = 0.0;
				
			for (ProductItemSummary piSum : piSummaryList)
			{
				ProductItem pi = piSum.getProductItem();
				
				// Only items in states 5, 3 and 1 show their sale price.
				
				boolean regPrice = false;
					
				if (pi.getState() == 5 || pi.getState() == 3 || pi.getState() == 1)
				{
					regPrice = true;
				}
					
				// Items outside those states show $0.00 in PRICE EACH and add nothing to SUBTOTAL.
				double salePrice = 0;
					
				if (regPrice)
				{
					salePrice = pi.getSalePrice();
				}
					
				sb.append("\t\t<tr>\n");
				sb.append("\t\t\t<td colspan=\"2\" align=\"LEFT\" width=\"250\">" + pi.getDescription() + "</td>\n");
				sb.append("\t\t\t<td align=\"LEFT\">" + pi.getStateString() + "</td>\n");
				sb.append("\t\t\t<td align=\"CENTER\">" + piSum.getCount() + "</td>\n");
				sb.append("\t\t\t<td align=\"RIGHT\">" + dollarFormatter.format(salePrice) + "</td>\n");
				// This row subtotal comes from the summary total, not from salePrice.
				sb.append("\t\t\t<td align=\"RIGHT\">" + dollarFormatter.format(piSum.getTotal()) + "</td>\n");
				sb.append("\t\t</tr>\n");
					
				// The SUBTOTAL row adds up PRICE EACH times QUANTITY for each summary row.
				subtotal += salePrice * piSum.getCount();
			}
					
			// ---------------------------------------------------------------------------------------------------------
					
			sb.append("\t\t<tr>\n");
			sb.append("\t\t\t<td colspan=\"4\">&nbsp;</td>\n");
			sb.append("\t\t\t<td align=\"RIGHT\">SUBTOTAL</td>\n");
			sb.append("\t\t\t<td align=\"RIGHT\">" + dollarFormatter.format(subtotal) + "</td>\n");
			sb.append("\t\t</tr>\n");
			sb.append("\t\t<tr>\n");
			sb.append("\t\t<tr>\n");
			
			sb.append("\t\t\t<td colspan=\"6\">&nbsp;</td>\n");
			sb.append("\t\t</tr>\n");
			
			sb.append("\t\t<tr>\n");
			sb.append("\t\t\t<td colspan=\"4\">&nbsp;</td>\n");
			sb.append("\t\t\t<td align=\"RIGHT\">TIPS</td>\n");
			sb.append("\t\t\t<td align=\"RIGHT\">" + dollarFormatter.format(brt.getTips()) + "</td>\n");
			sb.append("\t\t</tr>\n");			
			
			sb.append("\t\t<tr>\n");
			sb.append("\t\t\t<td colspan=\"4\">&nbsp;</td>\n");
			sb.append("\t\t\t<td align=\"RIGHT\">ORDER TOTAL</td>\n");
			sb.append("\t\t\t<td align=\"RIGHT\">" + dollarFormatter.format(brt.getTotal()) + "</td>\n");
			sb.append("\t\t</tr>\n");

			sb.append("\t</tbody>\n");
			sb.append("\t</table>\n");
			
			sb.append("</div>\n");
			
			// Set only when the whole build succeeds. On any exception the method returns null.
			receipt = sb.toString();
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
		
		return receipt;
	}
	
	/**
	 * Check if the passed item matches an item already in the item summary.
	 * If it matches return that item, else if not present in the list return
	 * null.  If the list is null or no elements in it then always return null.
	 * 
	 * @param item Bestring product item being compared.
	 * @param piList List of bestring product items to compare to product item.
	 * @return Matching item summary, or null if none matches.
	 */
	private ProductItemSummary getItemSummary(ProductItem item, ArrayList<ProductItemSummary> piList)
	{
		ProductItemSummary itemSummary = null;
		
		try
		{
			// A null or empty list returns null without searching.
			if (piList != null && piList.size() > 0)
			{
				int i = 0;
				boolean done = false;
				
				while (!done) 
				{
					ProductItemSummary pis = piList.get(i);
					
					// A match needs the same description (case-sensitive) and the same state. The
					// first match ends the search.
					if (pis.getProductItem().getDescription().compareTo(item.getDescription()) == 0)
					{
						if (pis.getProductItem().getState() == item.getState())
						{
							itemSummary = pis;
							done = true;
						}
					}
					
					i++;
					if (i >= piList.size())
					{
						done = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			// If an exception occurs before a match is found, the result is still null.
			logger.exception(null, e);
		}
		
		return itemSummary;
	}	
}
