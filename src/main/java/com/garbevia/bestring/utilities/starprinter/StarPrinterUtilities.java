/*
 * Builds two-copy sales receipts, sends them to a networked receipt printer through StarIOPort,
 * reads printer status, and stores printer settings. buildPrintData turns the ClientProducts,
 * LoginInfo and ShoppingCart singletons plus one transaction into the text lines for one copy.
 * PrintReceipt takes two such lists and, for each, adds a rasterized logo from PrintBitmapImage
 * and the index-based control bytes from buildReceiptCopy. It then passes the whole byte list to
 * sendCommand, which opens the port, writes inside a checked block and releases the port. Printer
 * connection fields persist in a properties file through getPrinterInfo and savePrinterInfo; these
 * two methods are the only ones that assign the shared logger, which buildPrintData's error path
 * also uses.
 */
package com.garbevia.bestring.utilities.starprinter;

import android.content.Context;
import android.graphics.Bitmap;

import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.FCSLogger;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class StarPrinterUtilities {

	/**
	 * Assigned from FCSLogger.getInstance() only in getPrinterInfo and savePrinterInfo, so it is
	 * null until one of them has run.
	 */
	private static FCSLogger logger = null;
	
	public static int MERCHANT_COPY = 1;
	public static int CUSTOMER_COPY = 2;
	
	/**
	 * Opens the port with a 10000 ms timeout, reads the status once and returns a text summary
	 * whose parts are joined by "; ". Any StarIOPortException replaces the whole text with the
	 * connection-failure message.
	 */
	public static String CheckStatus(Context context, String portName, String portSetting, boolean isSensorActiveHigh) {
		String resultString = "Printer:Offline";
		
		StarIOPort port = null;
		try {
			port = StarIOPort.getPort(portName, portSetting, 10000, context);
			// Half-second pause between opening the port and reading status; an interrupt is
			// swallowed and only shortens the wait.
			try { Thread.sleep(500); } catch (InterruptedException e) {}
			StarPrinterStatus status = port.retreiveStatus();
			// The drawer reading is inverted by isSensorActiveHigh: with compulsionSwitch false,
			// active-high reports Open and active-low reports Closed, and the reverse when it is
			// true.
			if (status.offline == false) {
 				resultString = "Printer:Online";
 				
 				if (status.compulsionSwitch == false) {
 					
 					if(isSensorActiveHigh){
 						resultString += "; Cash Drawer: Open";
 					} else { 						
 						resultString += "; Cash Drawer: Closed";
 					}
					
				} else{
					if (isSensorActiveHigh){
						resultString += "; Cash Drawer: Closed";
					} else { 						
						resultString += "; Cash Drawer: Open";
					}
				}
				
			} else {
				// Paper and cover flags are reported only in the offline branch. For example,
				// offline with paper empty, cover open, compulsionSwitch false and active-high
				// gives "Printer:Offline; Paper: Empty; Cover:Open; Cash Drawer: Open".
				if (status.receiptPaperEmpty == true) {
					resultString += "; Paper: Empty";
				}
				if (status.coverOpen == true) {
					resultString += "; Cover:Open";
				}
				if (status.compulsionSwitch == false) {
 					
 					if (isSensorActiveHigh) {
 						resultString += "; Cash Drawer: Open";
 					} else { 						
 						resultString += "; Cash Drawer: Closed";
 					}
					
				} else{
					if (isSensorActiveHigh){
						resultString += "; Cash Drawer: Closed";
					} else { 						
						resultString += "; Cash Drawer: Open";
					}
				}
			}
		}
		catch (StarIOPortException e) {
			resultString = "Failed to connect to printer";
		} finally {
			// The port is released on every path, and release errors are ignored so they cannot
			// replace the result already chosen.
			if (port != null) {
				try {
					StarIOPort.releasePort(port);
				} catch (StarIOPortException e) {}
			}
		}	
		
		return resultString;
	}

	/**
	 * Returns null when starprinter.properties is absent from the app's file directory or loading
	 * fails. Otherwise each field is the stored value, or null for any key the file lacks.
	 */
	public static ReceiptPrinter getPrinterInfo(Context context){
		ReceiptPrinter rptPrinter = null;
		try{
			logger =  FCSLogger.getInstance();
			File file = context.getFileStreamPath("starprinter.properties");
			if(file.exists()){
				FileInputStream fileinput = new FileInputStream(file);
				Properties appSettings2 = new Properties();
				appSettings2.load(fileinput);
				fileinput.close();
				
				rptPrinter = new ReceiptPrinter();
				rptPrinter.setIpAddress(appSettings2.getProperty("ipaddress"));
				rptPrinter.setPrinterMacAddress(appSettings2.getProperty("macaddress"));
				rptPrinter.setPrinterModel(appSettings2.getProperty("model"));
				rptPrinter.setPrinterStatus(appSettings2.getProperty("status"));
			}
		}catch(Exception e){
			logger.exception(null, e);
		}
		return rptPrinter;
	}
	
	/**
	 * Overwrites the same file getPrinterInfo reads and returns the argument whether or not the
	 * write succeeded. Properties.setProperty rejects null values, so a printer with any null
	 * field is not saved; the exception is only logged.
	 */
	public static ReceiptPrinter savePrinterInfo(Context context, ReceiptPrinter rptPrinter){
		try{
			logger =  FCSLogger.getInstance();
			
			File file = context.getFileStreamPath("starprinter.properties");
			Properties appSettings2 = new Properties();
			
			appSettings2.setProperty("ipaddress", rptPrinter.getIpAddress());
			appSettings2.setProperty("macaddress", rptPrinter.getPrinterMacAddress());
			appSettings2.setProperty("model", rptPrinter.getPrinterModel());
			appSettings2.setProperty("status", rptPrinter.getPrinterStatus());
			
			FileOutputStream fout = new FileOutputStream(file);
			appSettings2.store( fout, null);
			fout.close();
		}catch(Exception e){
			logger.exception(null, e);
		}
		return rptPrinter;
	}

	/**
	 * Concatenates both copies into one byte list in this order: logo, printData, a single 0x07
	 * byte, logo, printData2. The list is sent in one sendCommand call. Any StarIOPortException
	 * reaching the caller carries sendCommand's user-facing message.
	 */
	public static void PrintReceipt(Context context, String portName, String portSettings, ArrayList<String> printData, 
			ArrayList<String> printData2, Bitmap logoImg) throws StarIOPortException {
		
		try {
			ArrayList<Byte> list = new ArrayList<Byte>();
			
			list = PrintBitmapImage(list, logoImg, true);
			list = buildReceiptCopy(list, printData);
			
			Byte[] tempList1 = new Byte[] { 
					0x07, };  
			List<Byte> templist = Arrays.asList(tempList1);
			list.addAll(templist);
			
			list = PrintBitmapImage(list, logoImg, true);
			list = buildReceiptCopy(list, printData2);

			sendCommand(context, portName, portSettings, list);
			
		} catch (StarIOPortException e) {
			throw e;
		}
	}
	
	/**
	 * For each line, appends the boldLongCpi_on bytes, then sequences picked by the line's index,
	 * then the line's text. After all lines it appends three more bytes. Because the index rules
	 * count from both ends of the list, they rely on how many lines buildPrintData emits before
	 * and after the item lines.
	 */
	private static ArrayList<Byte> buildReceiptCopy(ArrayList<Byte> list, ArrayList<String> printData){
		for(int idx = 0; idx < printData.size(); idx++){
			String data = printData.get(idx);
			byte[] commandToSendToPrinter;
			Byte[] tempList = null;
			List<Byte> templist = null;
			
			Byte[] boldLongCpi_on = new Byte[] { 
					0x1b, 0x44, 0x02, 0x10, 0x22, 0x00,  
			};
			templist = Arrays.asList(boldLongCpi_on);
			list.addAll(templist);
			
			// The first seven and last five lines get the 0x01 variant; all others get 0x00. With
			// 20 lines, indexes 0–6 and 15–19 get 0x01. Below twelve lines the two ranges overlap,
			// and every line in the overlap still gets 0x01.
			if ( (idx >= 0 && idx < 7) || (idx >= printData.size() - 5 && idx < printData.size()) ){
				Byte[] underLine_on = new Byte[] { 
						0x1b, 0x1d, 0x61, 0x01,  
				};
				templist = Arrays.asList(underLine_on);
				list.addAll(templist);
			} else{
				Byte[] underLine_on = new Byte[] { 
						0x1b, 0x1d, 0x61, 0x00, 
				};
				templist = Arrays.asList(underLine_on);
				list.addAll(templist);
			}
			
			// With 20 lines, bold_on goes before indexes 7 and 13, and bold_off before indexes 8
			// and 14. Other lines get neither.
			if (idx == 7 || idx == printData.size() - 7){
				Byte[] bold_on = new Byte[] { 
						0x1b, 0x45,  
				};
				templist = Arrays.asList(bold_on);
				list.addAll(templist);
			} else if(idx == 8 || idx == printData.size() - 6){
				Byte[] bold_off = new Byte[] { 
						0x1b, 0x46, 
				};
				templist = Arrays.asList(bold_off);
				list.addAll(templist);
			}
			
			// Only the line at size-3 gets the six-byte sequence; every other line gets the
			// four-byte one. With 20 lines that is index 17.
			if(idx == printData.size() - 3){
				Byte[] cut = new Byte[] { 
						0x06, 0x09, 0x1b, 0x69, 0x01, 0x01, 
				};
				templist = Arrays.asList(cut);
				list.addAll(templist);
			} else{
				Byte[] cut = new Byte[] { 
						0x1b, 0x69, 0x00, 0x00, 
				};
				templist = Arrays.asList(cut);
				list.addAll(templist);
			}

			// String.getBytes uses the platform default charset, so non-ASCII text may become
			// several bytes per character.
			commandToSendToPrinter = data.getBytes();
			tempList = new Byte[commandToSendToPrinter.length];
			CopyArray(commandToSendToPrinter, tempList);
			templist = Arrays.asList(tempList);
			list.addAll(templist);
		}
		// Cut the end of receipt..
		Byte[] feeds = new Byte[] { 0x1b, 0x64, 0x02 };
		List<Byte> templist = Arrays.asList(feeds);
		list.addAll(templist);
		return list;
	}
	
	
	
	/**
	 * Boxes src into dst element by element. The loop length comes from dst, so callers size dst
	 * to src's length.
	 */
	private static void CopyArray(byte[] src, Byte[] dst) {
		for (int n = 0; n < dst.length; n++) {
			dst[n] = src[n];
		}
	}

		
	/**
	 * Unboxes into a primitive array of the same size for writePort; a null element would throw on
	 * unboxing.
	 */
	private static byte[] convertFromListByteArrayTobyteArray(List<Byte> ByteArray) {
		byte[] byteArray = new byte[ByteArray.size()];
		for (int index = 0; index < byteArray.length; index++) {
			byteArray[index] = ByteArray.get(index);
		}
		return byteArray;
	}
	
	/**
	 * Write errors are reported by exception rather than a return value. Every StarIOPortException
	 * raised in the try block, including the cover, paper and offline ones thrown here, is caught
	 * and replaced by one of three user-facing messages, so those specific status texts never
	 * reach the caller.
	 */
	private static void sendCommand(Context context, String portName, String portSettings, ArrayList<Byte> byteList) throws StarIOPortException {

		StarIOPort port = null;
        try {
			//Using Begin / End Checked Block method 
			port = StarIOPort.getPort(portName, portSettings, 10000, context);

			//Brief pause before beginCheckedBlock
			try { Thread.sleep(100);} catch (InterruptedException e) {}
			
			
			// The status checked before writing comes from beginCheckedBlock. The write must sit
			// between it and endCheckedBlock, whose status is then checked for cover open, paper
			// empty and offline, in that order.
			StarPrinterStatus status = port.beginCheckedBlock();
			
			if (status.offline == true) {
				throw new StarIOPortException("A printer is offline");
			}
			
			byte[] commandToSendToPrinter = convertFromListByteArrayTobyteArray(byteList);
 			port.writePort(commandToSendToPrinter, 0, commandToSendToPrinter.length);
 			
			status = port.endCheckedBlock();
			
			if (status.coverOpen == true) {
				throw new StarIOPortException("Printer cover is open");
			}
 			else if (status.receiptPaperEmpty == true) {
				throw new StarIOPortException("Receipt paper is empty");
			}
			else if (status.offline == true) {
				throw new StarIOPortException("Printer is offline");
			} 
			
		} catch (StarIOPortException e) {
			String PRINTER_NAME = "";
			
			// The last three characters of portName name the printer in the messages; for example,
			// a portName ending in "A01" gives "A01".
			PRINTER_NAME = portName.substring(portName.length() - 3,portName.length());
			// The caught message is matched by substring against socket error text; anything
			// unmatched gets the generic checklist message.
			if (e.getMessage().contains("ENETUNREACH (Network is unreachable)")){
				throw new StarIOPortException("\t\tNETWORK UNAVAILABLE\n\nPLEASE CHECK YOUR INTERNET CONNECTIVITY");
			} else if(e.getMessage().contains("EHOSTUNREACH (No route to host)")){
				throw new StarIOPortException("\t\tCANNOT CONNECT TO PRINTER " + PRINTER_NAME + "\n\nPLEASE CHECK YOUR INTERNET CONNECTIVITY\n" +
												"PLEASE MAKE SURE THE PRINTER IS TURNED ON");
			} else {
				throw new StarIOPortException("CANNOT CONNECT TO PRINTER " + PRINTER_NAME + "\n PLEASE CHECK THE FOLLOWING:"+"\n\n" +
												"THE PRINTER IS TURNED ON" + "\n" +
												"THE COVER IS CLOSED" + "\n" +
												"PRINTER IS NOT OUT OF PAPER");
			}
		} finally {
			if (port != null) {
				try {
					StarIOPort.releasePort(port);
				} catch (StarIOPortException e) {}
			}
		}
	}
	
	
	/**
	 * Appends RasterDocument's begin-document bytes, StarBitmap's raster data for logoImg at width
	 * argument 576, the end-document bytes and two CRLFs, then returns the same list. Any
	 * exception is only printed, so the list keeps whatever was appended before the failure.
	 */
	public static ArrayList<Byte> PrintBitmapImage(ArrayList<Byte> list, Bitmap logoImg, boolean compressionEnable){
		
		final int imageWidth = 576;
		
		Byte[] imageList = new Byte[0];
		byte[] imageListTemp;
		
		try {
			RasterDocument raster = new RasterDocument(RasterDocument.RasSpeed.Medium,
					RasterDocument.RasPageEndMode.FeedAndFullCut, RasterDocument.RasPageEndMode.None,
					RasterDocument.RasTopMargin.Standard, 0, 13, 0);

			StarBitmap starbitmap = new StarBitmap(logoImg, false, imageWidth);
			
			imageListTemp = raster.BeginDocumentCommandData();
			imageList = new Byte[imageListTemp.length];
			CopyArray(imageListTemp, imageList);
			list.addAll(Arrays.asList(imageList));
			
			imageListTemp = starbitmap.getImageRasterDataForPrinting(compressionEnable);
			imageList = new Byte[imageListTemp.length];
			CopyArray(imageListTemp, imageList);
			list.addAll(Arrays.asList(imageList));
			
			imageListTemp = raster.EndDocumentCommandData();
			imageList = new Byte[imageListTemp.length];
			CopyArray(imageListTemp, imageList);
			list.addAll(Arrays.asList(imageList));
			
			imageListTemp = "\r\n\r\n".getBytes();
			imageList = new Byte[imageListTemp.length];
			CopyArray(imageListTemp, imageList);
			list.addAll(Arrays.asList(imageList));
			
 		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Returns one entry per printed block, each carrying its own line breaks. When the account
	 * line is present, 8 header lines precede the items and 10 follow. In buildReceiptCopy, index
	 * 7 is then the column-label line, size-7 the Total line and size-3 the ORDER ID line. On an
	 * exception the lines added so far are returned.
	 */
	public static ArrayList<String> buildPrintData(int copyNum, BestRingTransaction brt, double changeDue){
		ArrayList<String> printData = new ArrayList<String>();
		ClientProducts cp = ClientProducts.getInstance();
		LoginInfo li = LoginInfo.getInstance();
		ShoppingCart sc = ShoppingCart.getInstance();
		int item = 0;
		try{
			// Negative amounts keep the dollar sign first; for example, -3.5 formats as $-3.50.
			DecimalFormat df = new DecimalFormat("$#,##0.00;$-#,##0.00");
			
			// Merchant Info
			printData.add(item++, cp.getName() + "\r\n");
			printData.add(item++, cp.getReceiptAddress1() + "\r\n");
			printData.add(item++, cp.getReceiptAddress2() + "\r\n");
			printData.add(item++, cp.getReceiptPhone() + "\r\n\r\n");

			// Date and Clerk ID
			String newDate = new SimpleDateFormat("MM/dd/yyyy  HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
			printData.add(item++, newDate + "\r\n");
			printData.add(item++, "Clerk ID: " + li.getClerkID() + "\r\n");
			printData.add(item++, "------------------------------------------------\r\n");

			// Column labels
			printData.add(item++, "ITEM \t\t   SALE PRICE\r\n\r\n");
			
			// Items purchased
			ArrayList<ProductItem> scItems = sc.getItems();
			for (ProductItem pi : scItems) {
				// States 1 and 3 print the abbreviated state string; any other state prints the
				// full one.
				String state = (pi.getState() == 1 || pi.getState() == 3) ? pi.getAbbrevStateString() : pi.getStateString(); 
				// Tax and tip entries in the cart are not printed as item lines.
				if (pi.isTax() || pi.isTip()) {
					continue;
				} else {
					printData.add(item++, pi.getDescription() + "\t  " + state + "\t       " +
										df.format(pi.getSalePrice()) + "\r\n\r\n\r\n");
				}
			}

			// Totals
			printData.add(item++, "Subtotal \t\t       " + 
							NumberFormat.getCurrencyInstance(Locale.US).format(sc.getSubTotal()) + "\r\n");
			// Card sales put the Tips text in the same entry as Tax, so the line count after the
			// items is the same for cash and card.
			if(brt.isCash() == true){
				printData.add(item++, "Tax \t\t       " +
								NumberFormat.getCurrencyInstance(Locale.US).format(sc.getTotalTax()) + "\r\n");
			}else{
				printData.add(item++, "Tax \t\t       " +
						NumberFormat.getCurrencyInstance(Locale.US).format(sc.getTotalTax()) + "\r\n" +
						"Tips \t\t       " + 
						NumberFormat.getCurrencyInstance(Locale.US).format(brt.getTips()) + "\r\n");
			}

			printData.add(item++, "------------------------------------------------\r\n");

			// brt.getTips() is added for both cash and card sales; for example, 10.00 + 0.80 +
			// 2.00 prints Total $12.80.
			double tot = (sc.getSubTotal()+sc.getTotalTax()+brt.getTips());
			printData.add(item++, "Total \t\t       " + 
									NumberFormat.getCurrencyInstance(Locale.US).format(tot) + "\r\n");
			printData.add(item++, "------------------------------------------------\r\n\n");

			// Number of Items
			printData.add(item++, "#Items Sold: " + (sc.getItems().size() - 1) + "\r\n\r\n");

			// A cash sale always adds the account line. A card sale adds it only when copyNum is
			// CUSTOMER_COPY or MERCHANT_COPY; any other value omits it and shifts the trailing
			// indexes by one.
			String account = brt.isCash() ? "CASH" : "CREDIT";
			//if account type is cash, display change due.
			if(account.equals("CASH")){
				printData.add(item++, "\tAccount: " + account + "\r\nChange Due:  " + 
									NumberFormat.getCurrencyInstance(Locale.US).format(changeDue) + "\r\n\r\n");
			}else if(account.equals("CREDIT") && copyNum == CUSTOMER_COPY){
				printData.add(item++, account + "\r\n" + brt.getEpd().getCardType() + "    " + brt.getEpd().getDisplayNumber() + "\n NAME:  " +
						brt.getEpd().getLastName() + "  " + brt.getEpd().getFirstName() + "\r\n\r\n");
			}else if(account.equals("CREDIT") && copyNum == MERCHANT_COPY){
				// Only the merchant copy of a card sale gets the signature line.
				printData.add(item++, account + "\r\n" + brt.getEpd().getCardType() + "    " + brt.getEpd().getDisplayNumber() + "\n NAME:  " +
						brt.getEpd().getLastName() + "  " + brt.getEpd().getFirstName() + 
						"\r\n\r\n\r\n\r\n Signature:   __________________________________ "+
						"\r\n\r\n");
			}
			
			
			printData.add(item++, "ORDER ID:" + brt.getOrderID() + "\r\n\r\n");
			printData.add(item++, "MAC Address: " + brt.getDeviceInfo().getMacAddress() + "\r\n\n");

			// Any copyNum other than CUSTOMER_COPY is labelled as the merchant copy.
			if(copyNum == CUSTOMER_COPY){
				 printData.add(item++, cp.getReceiptFooter() + "\r\n\n\n *** CUSTOMER COPY *** \r\n");
			}else{
				printData.add(item++, cp.getReceiptFooter() + "\r\n\n\n *** MERCHANT COPY *** \r\n");
			}
		
		}catch(Exception e){
			logger.exception(null, e);
		}

		return printData;
	}

}
