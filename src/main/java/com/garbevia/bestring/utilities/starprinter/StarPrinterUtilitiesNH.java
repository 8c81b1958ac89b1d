/*
 * Builds Star receipt printouts and reports printer state. buildPrintData turns the cart, client
 * and login singletons plus a transaction into a list of text lines. PrintReceipt takes two such
 * lists, adds logo raster bytes from PrintBitmapImage and per-line formatting from
 * buildReceiptCopy, and sends everything through sendCommand in one checked write. CheckStatus
 * opens its own port to build a status string, and getPrinterInfo and savePrinterInfo keep printer
 * settings in starprinter.properties. The static logger is fetched by the two properties methods
 * and is also used by buildPrintData's error path.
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
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class StarPrinterUtilitiesNH 
	{
	  /**
	   * Assigned only in getPrinterInfo and savePrinterInfo, and read by their catch blocks and by
	   * the catch block in buildPrintData.
	   */
	  private static FCSLogger logger=null;
	   
	    /**
	     * buildPrintData compares receiptNumber against these: merchant credit receipts get a
	     * signature line, and only CUSTOMER_COPY gets the customer footer label.
	     */
	    public static int MERCHANT_COPY = 1; 
	    public static int CUSTOMER_COPY = 2;
      	    
		/**
		 * Reads one status snapshot and releases the port in finally. Examples are
		 * "Printer:Online; Cash Drawer: Closed" or, when offline, "Printer:Offline; Paper: Empty;
		 * Cover:Open; Cash Drawer: Open". A StarIOPortException yields "Failed to connect to
		 * printer", and other exception types propagate.
		 */
		public static String CheckStatus(Context context,String pPortName,String pPortSetting, boolean pCashSensorActivationHigh) 
			{
	        boolean offline = true;
	        StarIOPort port = null;
	        
	        boolean isCashDrawWarning = false;
	       
	        String printerStatusString = "Printer:Offline";
	         
	        try {	        
	            // Opened with a 10000 ms timeout; if this throws, port stays null and finally has
	            // nothing to release.
	            port = StarIOPort.getPort(pPortName, pPortSetting, 10000, context);
	            
	            try 
	            	{
	                Thread.sleep(500);
	            	} catch (InterruptedException ie){}
	
	            StarPrinterStatus status = port.retreiveStatus();
	
	           
	            if (!(status.offline == offline)) 
	            	{
	            	 printerStatusString="Printer:Online";
	            	 
	            	 // The four branches reduce to one rule: Open when compulsionSwitch differs
	            	 // from pCashSensorActivationHigh, Closed when they match. Switch false with
	            	 // activation high gives Open; switch true with activation high gives Closed.
	            	 if (status.compulsionSwitch==isCashDrawWarning && pCashSensorActivationHigh)
	            		 printerStatusString=""+ printerStatusString +"; Cash Drawer: Open";
	            	 else 
	            		 if (status.compulsionSwitch==isCashDrawWarning && !pCashSensorActivationHigh)
	            			 printerStatusString=""+ printerStatusString +"; Cash Drawer: Closed";
	            		 else 
	            			 if (status.compulsionSwitch!=isCashDrawWarning && pCashSensorActivationHigh)
	            				 printerStatusString=""+ printerStatusString +"; Cash Drawer: Closed";
	            			 else 
	            				 if (status.compulsionSwitch!=isCashDrawWarning && !pCashSensorActivationHigh)
	            					 printerStatusString=""+ printerStatusString +"; Cash Drawer: Open";	         
	            	
	            	} //if (!(status.offline == offline))
	            else 
	            {   
	        
	            	// The printer is in offline condition.
		            if (status.receiptPaperEmpty) 
		            	{
		            	// Paper and cover texts appear only on the offline path, ahead of the
		            	// drawer text.
		            	printerStatusString = printerStatusString + "; Paper: Empty";
		                }
		            
	                if (status.coverOpen) 
	                {
	                	printerStatusString = printerStatusString + "; Cover:Open";
	                }
	            
	            // Same drawer rule as the online branch, so the drawer state is reported either
	            // way.
	            if (status.compulsionSwitch==isCashDrawWarning && pCashSensorActivationHigh)
           		 printerStatusString=""+ printerStatusString +"; Cash Drawer: Open";
           	 else 
           		 if (status.compulsionSwitch==isCashDrawWarning && !pCashSensorActivationHigh)
           			 printerStatusString=""+ printerStatusString +"; Cash Drawer: Closed";
           		 else 
           			 if  (status.compulsionSwitch!=isCashDrawWarning && pCashSensorActivationHigh)
           				 printerStatusString=""+ printerStatusString +"; Cash Drawer: Closed";
           			 else 
           				 if (status.compulsionSwitch!=isCashDrawWarning && !pCashSensorActivationHigh)
           					 printerStatusString=""+ printerStatusString +"; Cash Drawer: Open";
               	 
	            
	            } //if (!(status.offline == offline))
	            
	        } catch (StarIOPortException e) 
	        	{
	        	// Replaces any text built so far.
	        	printerStatusString = "Failed to connect to printer";
	           
	        	} finally 
	        		{
		            if (port != null) 
		            	{
			            try 
			            	{
			                StarIOPort.releasePort(port);
			                port = null;
			            	} catch (StarIOPortException e) 
			            	{}
		            	}
	        		}
	        
	        return printerStatusString;
		  	}

		/**
		 * Returns null when the file is missing or reading throws; a key absent from the file
		 * leaves its field null.
		 */
		public static ReceiptPrinter getPrinterInfo(Context context)
			{
			ReceiptPrinter result = null;
	     
			try
				{
				  logger=FCSLogger.getInstance();
				  
				  File file = context.getFileStreamPath("starprinter.properties");
				  if ( file.exists() )
				  	{
					  
					  FileInputStream fis = new FileInputStream(file);
					  
					  Properties printerProperties = new Properties();
					  printerProperties.load(fis);
					  fis.close();
					  
					  result = new ReceiptPrinter();
					  result.setIpAddress(printerProperties.getProperty("ipaddress"));
					  result.setPrinterMacAddress(printerProperties.getProperty("macaddress"));
					  result.setPrinterModel(printerProperties.getProperty("model"));
					  result.setPrinterStatus(printerProperties.getProperty("status"));
				  	}
				} catch (Exception e )
					{
						logger.exception(null, e);
					}
			
				return result;
			}
		
		/**
		 * Replaces the whole file and returns the argument unchanged, whether or not the write
		 * succeeded. A null field makes Properties.setProperty throw before the stream opens, so
		 * the old file stays intact and the error is only logged.
		 */
		public static ReceiptPrinter savePrinterInfo(Context context, ReceiptPrinter receiptPrinter)
			{
			
			try
				{
				
				 logger=FCSLogger.getInstance();
				
				 File file = context.getFileStreamPath("starprinter.properties");
				  
				  Properties printerProperties = new Properties();
				  printerProperties.setProperty("ipaddress", receiptPrinter.getIpAddress());
				  printerProperties.setProperty("macaddress",receiptPrinter.getPrinterMacAddress());
				  printerProperties.setProperty("model",receiptPrinter.getPrinterModel());
				  printerProperties.setProperty("status",receiptPrinter.getPrinterStatus());
				 
				  FileOutputStream fos = new FileOutputStream(file);
				  printerProperties.store(fos, null);
				  fos.close();
				  
				} catch (Exception e )
					{
						logger.exception(null, e);
					}
				
				return receiptPrinter;
			}
		
		/**
		 * Builds one byte stream in this order: logo, pPrintData1, a bell byte, logo again,
		 * pPrintData2. It then sends the stream with a single sendCommand call, and failures
		 * surface as the messages built in sendCommand.
		 */
		public static void PrintReceipt(Context context, String pPortName, String pPortSetting, ArrayList<String> pPrintData1,ArrayList<String> pPrintData2,Bitmap logoReceipt) throws StarIOPortException
			{

			 	ArrayList<Byte> CommandData = new ArrayList<Byte>();
			 	
		        try {
		        	CommandData = PrintBitmapImage(CommandData,logoReceipt,true);
		        	CommandData = buildReceiptCopy(CommandData, pPrintData1);
		        	
                
                Byte[] BuildFeedCut  = new Byte[1];   
	        	BuildFeedCut[0] = 0x07;//push the bell
	        	CommandData.addAll(Arrays.asList(BuildFeedCut));
	        	CommandData = PrintBitmapImage(CommandData,logoReceipt,true);//print the logo
	    		CommandData = buildReceiptCopy(CommandData, pPrintData2);
	    		sendCommand(context, pPortName, pPortSetting, CommandData);
	    		
		        } catch (StarIOPortException ie) 
		        		{ 
		        	     throw ie;
		        		} 
			}
		
		/**
		 * Appends bytes to CommandData and returns the same list. Each line gets the 5-byte 0x1b
		 * 0x44 sequence, then alignment, then emphasis on selected lines, then one of two 0x1b
		 * 0x69 sequences, then the text. After the last line comes the 3-byte 0x1b 0x64 sequence.
		 * Roles depend on the index counted from both ends, and an empty list yields only the
		 * trailing sequence.
		 */
		private static ArrayList<Byte> buildReceiptCopy(ArrayList<Byte> CommandData,ArrayList<String> pPrintData)
			{
			for (int i=0;i<pPrintData.size();i++)
				{
		        	String data = pPrintData.get(i);
		        	
					Byte[] BuildCutListType1S1  = new Byte[5];
		        	BuildCutListType1S1[0] = 0x1b;
		        	BuildCutListType1S1[1] = 0x44;
		        	BuildCutListType1S1[2] = 0x1a;
		        	BuildCutListType1S1[3] = 0x27;
		        	BuildCutListType1S1[4] = 0x00;
		        	CommandData.addAll(Arrays.asList(BuildCutListType1S1));
		        	
	        	// Define how the data in the string is aligned in the printout
					
		       		if ((i>=0 && i<7) || (i>=pPrintData.size()-5 && i<pPrintData.size()))
	        			{
		       			
		       			 // Indices 0-6 and the last five are centered. A buildPrintData list with
		       			 // 3 listed items has 21 entries. So 0-6 (header through dashes) and 16-20
		       			 // (item count, account, order ID, MAC, footer) are centered, and 7-15 are
		       			 // left aligned.
		       			 Byte[] BuildCutListType3S1 = new Byte[4];
				         BuildCutListType3S1[0] = (byte) 0x1b;// ESC
				         BuildCutListType3S1[1] = (byte) 0x1d;// CSi
				         BuildCutListType3S1[2] = (byte) 0x61;// a
				         BuildCutListType3S1[3] = (byte) 0x01;// 1 = align Center
				         CommandData.addAll(Arrays.asList(BuildCutListType3S1));	        			
						}
		        	else 
		        		{
		        			Byte[] BuildCutListType4S1 = new Byte[4];
		        			BuildCutListType4S1[0] = (byte) 0x1b;// ESC
		        			BuildCutListType4S1[1] = (byte) 0x1d;// CSi
		        			BuildCutListType4S1[2] = (byte) 0x61;// a
		        			BuildCutListType4S1[3] = (byte) 0x00;// 0 = align left
		        			CommandData.addAll(Arrays.asList(BuildCutListType4S1));	        			
		        		}
		       		
		        	// Text emphasis part printing
		       		
		        	if (i==7 || i==pPrintData.size()-7)
	        			{
	        			  // Written at index 7 and at size-7, with the 0x1b 0x46 sequence at 8 and
	        			  // size-6. In the 21-entry example, 7 is the ITEM heading and 14 is the
	        			  // Total, and the other sequence falls on 8 and 15.
	        			  Byte[] BuildCutListType7S1  = new Byte[2];
			        	  BuildCutListType7S1[0]		  = 0x1b;
			        	  BuildCutListType7S1[1]		  = 0x45;
			        	  CommandData.addAll(Arrays.asList(BuildCutListType7S1));
	        			} 
		        		else
		        			{
		        			if (i==8 || i==pPrintData.size()-6)
			        			{
		        				Byte[] BuildCutListType8S1  = new Byte[2];
					        	BuildCutListType8S1[0]		= 0x1b;
					        	BuildCutListType8S1[1]		= 0x46;
					        	CommandData.addAll(Arrays.asList(BuildCutListType8S1));
			        			} //if (i==8 || i==pPrintData.size()-6)
		        			
		        			}	//if (i==7 || i==pPrintData.size()-7)
	        			
		        		if (i==pPrintData.size()-3)
		        			{
		        			// Only the entry at size-3 gets this 6-byte form; in the 21-entry
		        			// example that is index 18, the ORDER ID line.
		        			Byte[] BuildCutListType9S1  = new Byte[6];
		        			BuildCutListType9S1[0]		= 0x06;   // Ack
		        			BuildCutListType9S1[1]		= 0x09;   // HT  
		        			BuildCutListType9S1[2]		= 0x1B;   // Esc 
		        			BuildCutListType9S1[3]		= 0x69;   // i   
		        			BuildCutListType9S1[4]		= 0x01;   // 0x01
		        			BuildCutListType9S1[5]		= 0x01;   // 0x01
		        			CommandData.addAll(Arrays.asList(BuildCutListType9S1));
		        			}
	        		else
		        			{
		        			Byte[] BuildCutListType9S2  = new Byte[4];
		        			BuildCutListType9S2[0]		= 0x1b;
		        			BuildCutListType9S2[1]		= 0x69;
		        			BuildCutListType9S2[2]		= 0x00;
		        			BuildCutListType9S2[3]		= 0x00;
		        			CommandData.addAll(Arrays.asList(BuildCutListType9S2));
		        			} //if (i==pPrintData.size()-3)
		       		
					// Encoded with the platform default charset; the encoded length, not the
					// character count, sizes the boxed array.
					byte[] push_text = data.getBytes();
		        	
		        	
		        	Byte[] InternalListType5S1 = new Byte[push_text.length];
		        	
		        	CopyArray(push_text,InternalListType5S1);
		        	
		        	CommandData.addAll(Arrays.asList(InternalListType5S1));
		        		
				}
			
			    Byte[] BuildCutListType10S1  = new Byte[3];
		        BuildCutListType10S1[0] = 0x1b;	
		        BuildCutListType10S1[1] = 0x64;	
		        BuildCutListType10S1[2] = 0x02;	
	    		CommandData.addAll(Arrays.asList(BuildCutListType10S1));
	    		
	    		return CommandData;
					
			}
		
		 /**
		  * Copies dest.length elements, so dest must not be longer than src.
		  */
		 private static void CopyArray( byte[] src , Byte[] dest)
        	{
	        	for ( int i=0;i<dest.length;i++)
	        		{
	        			dest[i] = src[i];
	        		}
	        }
			
			/**
			 * Unboxes in list order for writePort; a null element would throw
			 * NullPointerException.
			 */
			private static byte[] convertFromListByteArrayTobyteArray(
				List<Byte> ByteArray) {
			byte[] byteArray = new byte[ByteArray.size()];

			for (int index = 0; index < byteArray.length; index++) {
				byte b = ByteArray.get(index);
				byteArray[index] = b;
			}

			return byteArray;
		 	}

		 
	/**
	 * Any StarIOPortException in the try is caught and rethrown as one of three user-facing
	 * messages. This includes the offline, cover and paper exceptions thrown here. The port is
	 * released in finally.
	 */
	private static void sendCommand(Context context, String portName,String portSettings, ArrayList<Byte> byteList) throws StarIOPortException 
		{
			StarIOPort port = null;
			try {
				port = StarIOPort.getPort(portName, portSettings, 10000,context);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}

				StarPrinterStatus status = port.beginCheckedBlock();
				if (status.offline) 
					{
					throw new StarIOPortException("A printer is offline");
					}

				byte[] commandToSendToPrinter = convertFromListByteArrayTobyteArray(byteList);
				port.writePort(commandToSendToPrinter, 0,commandToSendToPrinter.length);

				// Cover is tested before paper and paper before offline, so only the first match
				// is raised.
				status = port.endCheckedBlock();

				if (status.coverOpen) {
					throw new StarIOPortException("Printer cover is open");
				} else if (status.receiptPaperEmpty) {
					throw new StarIOPortException("Receipt paper is empty");
				} else if (status.offline) {
					throw new StarIOPortException("Printer is offline");
				}
			} 
			catch (StarIOPortException e) 
			{
				// The last three characters of portName go into the messages; a shorter name
				// throws StringIndexOutOfBoundsException instead.
				String iPadd = portName.substring(portName.length()-3,portName.length());
				
				// "ENETUNREACH" maps to the network message and "EHOSTUNREACH" to the
				// cannot-connect message. Everything else, including the status exceptions above,
				// maps to the checklist message.
				if (e.getMessage().contains("ENETUNREACH (Network is unreachable)"))
				{
					throw new StarIOPortException  ("\t\tNETWORK UNAVAILABLE\n\nPLEASE CHECK YOUR INTERNET CONNECTIVITY");
				}
				else if (e.getMessage().contains("EHOSTUNREACH (No route to host)"))
				{
					throw new StarIOPortException("\t\tCANNOT CONNECT TO PRINTER "+iPadd+"\n\n" +
							                      "PLEASE CHECK YOUR INTERNET CONNECTIVITY\n" +
							                      "PLEASE MAKE SURE THE PRINTER IS TURNED ON");
				}
				else
				{
					throw new StarIOPortException("CANNOT CONNECT TO PRINTER "+iPadd+"\n PLEASE CHECK THE FOLLOWING:\n\n" +
												   "THE PRINTER IS TURNED ON\n" +
												   "THE COVER IS CLOSED\n" +
												   "PRINTER IS NOT OUT OF PAPER");
					
				}
				
			} 
			finally 
			{
				if (port != null) 
				{
					try 
					{
						StarIOPort.releasePort(port);
					} 
					catch (StarIOPortException e) 
					{}
				}
			}
		}
		 
		/**
		 * Appends begin-document bytes, the bitmap's raster data, end-document bytes and two CRLF
		 * pairs, in that order. Exceptions are printed and swallowed, so the list comes back with
		 * whatever was appended before the failure.
		 */
		public static ArrayList<Byte> PrintBitmapImage(ArrayList<Byte> CommandData, Bitmap bitmap,boolean compressionEnable)
        	{
	        	try
		        	{
	        		RasterDocument rasterDoc = new RasterDocument( RasterDocument.RasSpeed.Medium, RasterDocument.RasPageEndMode.FeedAndFullCut, 
	        				                                   RasterDocument.RasPageEndMode.None, RasterDocument.RasTopMargin.Standard, 0, 13, 0);
	        	
	        		
	        		StarBitmap starbitmap = new StarBitmap(bitmap,false,576);
	
	        		byte[] command = rasterDoc.BeginDocumentCommandData();
	        		Byte [] InternalListType1S1 = new Byte[command.length];
	     			CopyArray(command,InternalListType1S1); 
	     			CommandData.addAll(Arrays.asList(InternalListType1S1));

	        		command = starbitmap.getImageRasterDataForPrinting(compressionEnable);	   //raster-mode
	        		Byte [] InternalListType2S1 = new Byte[command.length];
		     		CopyArray(command,InternalListType2S1);	     		
		     		CommandData.addAll(Arrays.asList(InternalListType2S1));
		        			     
		     		command = rasterDoc.EndDocumentCommandData(); //raster-mode
		     		Byte [] InternalListType3S1 = new Byte[command.length];
		     		CopyArray(command,InternalListType3S1); 	     		
		     		CommandData.addAll(Arrays.asList(InternalListType3S1));		
		        			
		     		command = ("\r\n\r\n").getBytes();
					Byte [] InternalListType4S1 = new Byte[command.length];
					CopyArray(command,InternalListType4S1); 	     		
					CommandData.addAll(Arrays.asList(InternalListType4S1));		
					
	        		} catch (Exception e){ e.printStackTrace(); };
	        	
	        	return CommandData;
        	}

/**
 * Each entry may hold several CRLF-separated printed lines, but buildReceiptCopy formats it as one
 * line. On any exception it logs and returns the entries built so far.
 */
public static ArrayList<String> buildPrintData(int receiptNumber, BestRingTransaction brt, double changeDue)
	{
	   
		ArrayList<String> printData = new ArrayList<String>();
		
		ClientProducts pd = ClientProducts.getInstance();
		LoginInfo loginInfo = LoginInfo.getInstance();
				
		ShoppingCart sh;
		sh = ShoppingCart.getInstance();
	
		int i = 0;
		try
			{
			
			// Entries 0-7 are fixed: name, two address lines, phone, date, clerk, dashes and the
			// ITEM heading.
			printData.add(i++,  pd.getName() + "\r\n");
			printData.add(i++,  pd.getReceiptAddress1() + "\r\n");
			printData.add(i++,  pd.getReceiptAddress2() + "\r\n");
			printData.add(i++,  pd.getReceiptPhone() + "\r\n\r\n");
			
			String transDate = new SimpleDateFormat("MM/dd/yyyy  HH:mm:ss",Locale.US).format(Calendar.getInstance().getTime());
			printData.add(i++, transDate+ "\r\n"); 
			printData.add(i++,"Clerk ID: " + loginInfo.getClerkID()+ "\r\n");
			
			
			printData.add(i++, "------------------------------------------------\r\n");
			printData.add(i++, "ITEM \t\t    PRICE\r\n\r\n");

			for(ProductItem prodItem : sh.getItems())
				{
				
				 String itemState ="";
				 
				 if (prodItem.getState() == 1 || prodItem.getState() == 3)
				 	itemState += prodItem.getAbbrevStateString();
				 else itemState += prodItem.getStateString();
				 				  
				  // Tax and tip cart entries get no item line; their amounts print below.
				  if (!prodItem.isTax() && !prodItem.isTip()) 
					{

					  String data = prodItem.getDescription();
					  
					  String str=null;
					  if (data.length()> 25)
						str = data.substring(0,24);
					  
					  else
						 str =data;
					  
					  
					  printData.add(i++, prodItem.getDescription() + "\t" + itemState + "\t" + NumberFormat.getCurrencyInstance(Locale.US).format(prodItem.getSalePrice()) + "\r\n"); 
										  
					}
				
				}//for(ProductItem prodItem : sh.getItems())
			
			printData.add(i++, "Subtotal\t\t" + NumberFormat.getCurrencyInstance(Locale.US).format(sh.getSubTotal()) + "\r\n");
			// Both branches add exactly one entry, so the entry count, and with it
			// buildReceiptCopy's positions, is the same for cash and credit.
			if (brt.isCash())
				{
				printData.add(i++, "Tax\t\t" + NumberFormat.getCurrencyInstance(Locale.US).format(sh.getTotalTax()) + "\r\n");
				}
			else
				{
				printData.add(i++, "Tax\t\t" + NumberFormat.getCurrencyInstance(Locale.US).format(sh.getTotalTax()) + "\r\nTips\t\t" + NumberFormat.getCurrencyInstance(Locale.US).format(brt.getTips()) + "\r\n");
				}
			
			printData.add(i++, "------------------------------------------------\r\n");
			// calculate the total , the includes subTotal, totalTax and the tips
			double total = sh.getSubTotal() + sh.getTotalTax() + brt.getTips();
			printData.add(i++, "Total \t\t" + NumberFormat.getCurrencyInstance(Locale.US).format(total) + "\r\n");
			printData.add(i++, "------------------------------------------------\r\n\n");
			// Counts all cart items, including the tax or tip entries skipped above, minus one.
			printData.add(i++, "#Items Sold: "+(sh.getItems().size()-1)+"\r\n\r\n");
			
			String account;
			if (brt.isCash())
				account = "CASH";
			else
				account = "CREDIT";
			
			// A credit sale whose receiptNumber matches neither constant adds no account entry.
			// That shortens the list by one and shifts the end-relative positions.
			if (account.equals("CASH"))
				printData.add(i++, "\tAccount: " + account + "\r\nChange Due:  " + NumberFormat.getCurrencyInstance(Locale.US).format(changeDue) + "\r\n\r\n");
			else if (account.equals("CREDIT") && receiptNumber == CUSTOMER_COPY)
				printData.add(i++, account + "\r\n" + brt.getEpd().getCardType() + "    " + brt.getEpd().getDisplayNumber() + "\n NAME:  " + brt.getEpd().getLastName()+ "  " +brt.getEpd().getFirstName()+ "\r\n\r\n");
			else if (account.equals("CREDIT") && receiptNumber == MERCHANT_COPY)
				printData.add(i++, account + "\r\n" + brt.getEpd().getCardType() + "    " + brt.getEpd().getDisplayNumber() + "\n NAME:  " + brt.getEpd().getLastName()+ "  " +brt.getEpd().getFirstName()+ "\r\n\r\n\r\n\r\n Signature:   __________________________________ \r\n\r\n");
			
			printData.add(i++,"ORDER ID:"+ (brt.getOrderID()+"\r\n\r\n"));
			printData.add(i++,"MAC Address: "+ (brt.getDeviceInfo().getMacAddress())+"\r\n\n");
			
			// Any value other than CUSTOMER_COPY gets the merchant label.
			if (receiptNumber == CUSTOMER_COPY)
				printData.add(i++, pd.getReceiptFooter() + "\r\n\n\n *** CUSTOMER COPY *** \r\n");
			else
				printData.add(i++, pd.getReceiptFooter() + "\r\n\n\n *** MERCHANT COPY *** \r\n");
			
			} catch(Exception e)
				{
					logger.exception(null, e);
				}
			
			return printData;
	}
}
