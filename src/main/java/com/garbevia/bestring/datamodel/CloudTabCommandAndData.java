/*
 * Carries one tab command as an XML message: the string constructor parses a message, and
 * toXMLString writes one back. TabID, Command, ClientTable, ClientCode and ClerkCode are common to
 * all messages, and the Command value selects how CommandData is read and written. It is plain
 * text for create, merge, updatecontent, updatepaymentdata and islocked, one ProductItemSummary
 * for empdiscount, itemcomp, itemspill and remove, and a list of summaries for add. It is a number
 * for tabdiscount, an AuthorizationRequest for auth, and an encrypted BestRingTransaction for
 * process. Other commands carry no command data.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

import java.util.ArrayList;
import java.util.Date;

public class CloudTabCommandAndData {
	/**
	 * Command names are matched with compareTo, so a match needs the exact lowercase text.
	 */
	public static final String GETTABS = "gettabs";
	public static final String CREATE = "create";
	public static final String MERGE = "merge";
	public static final String DELETE = "delete";
	public static final String CLOSE = "close";
	public static final String ADD = "add";
	public static final String REMOVE = "remove";
	public static final String TABDISCOUNT = "tabdiscount";
	public static final String EMPDISCOUNT = "empdiscount";
	public static final String TABCOMP = "tabcomp";
	public static final String ITEMCOMP = "itemcomp";
	public static final String TABSPILL = "tabspill";
	public static final String ITEMSPILL = "itemspill";
	public static final String PROCESS = "process";
	public static final String AUTH = "auth";
	public static final String GETCONTENT = "getcontent";
	public static final String GETCOUNT = "getcount";
	public static final String LOCKTAB = "locktab"; 
	public static final String UNLOCKTAB = "unlocktab"; 
	public static final String ISLOCKED = "islocked"; 
	public static final String UPDATECONTENT = "updatecontent";
	public static final String UPDATEPAYMENTDATA = "updatepaymentdata";
	
	private FCSLogger logger = null;
	
	private String tabID = null;
	private String command = null;
	private String commandData = null;
	private String clientTable = null;
	private String clientCode = null;
	private String clerkCode = null;
	/**
	 * Neither the parsing constructor nor toXMLString reads or writes these two fields; they
	 * change only through their setters.
	 */
	private String dataString = null;
	private AuthorizationRequest authRequest = null;
	private BestRingTransaction brTransaction = null;
	private BestRingStringList stringList = null;
	private ArrayList<ProductItemSummary> itemList = null;
	private ProductItemSummary individualItem = null;
	private double discountPercentage = 0.00;
	
	/**
	 * Builds an empty command, to be filled through the setters before calling toXMLString.
	 */
	public CloudTabCommandAndData() {
		try {
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	/**
	 * Parses a received message. Any exception, such as a missing Command tag or a non-numeric
	 * discount, is caught and logged together with the input, and the fields filled so far are
	 * kept.
	 */
	public CloudTabCommandAndData(String xmlString) {
		try {
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();
			XMLParser parser = XMLParser.getInstance();
			tabID = parser.getTagValue("TabID", xmlString, XMLParser.NO_ATTRIBUTES);
			command = parser.getTagValue("Command", xmlString, XMLParser.NO_ATTRIBUTES);
			clientTable = parser.getTagValue("ClientTable", xmlString, XMLParser.NO_ATTRIBUTES);
			clientCode = parser.getTagValue("ClientCode", xmlString, XMLParser.NO_ATTRIBUTES);
			clerkCode = parser.getTagValue("ClerkCode", xmlString, XMLParser.NO_ATTRIBUTES);
			// Every branch below calls compareTo on the command, so a message without a Command
			// tag ends in the catch block.
			if (this.command.compareTo(AUTH) == 0) {
				this.authRequest = new AuthorizationRequest(parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES));
			} else {
				if (this.command.compareTo(CREATE) == 0)
					this.commandData = parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES);
			}
			
			if (this.command.compareTo(PROCESS) == 0) {
				String encTrans = parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES);
				if (encTrans != null) {
					EncryptionUtilities eu = new EncryptionUtilities();
					// Decrypts with the same second argument, 2, that toXMLString passes to
					// encrypt, so the two must be changed together.
					String decTrans = eu.decrypt(encTrans, 2);
					this.brTransaction = new BestRingTransaction(decTrans, BestRingTransaction.FULL_TRANSACTION);
					// Stamps the transaction with the time this message was parsed.
					this.brTransaction.setCloudArrivalTimeStamp(new Date());
				}
			} else {
				if (this.command.compareTo(ADD) == 0) {
					ArrayList<String> itemStrings = parser.getTagValues("ProductItemSummary", xmlString, XMLParser.NO_ATTRIBUTES);
					// itemList stays null when the tag list is null or empty; with zero entries
					// the loop below does not run.
					if (itemStrings != null) {
						if (itemStrings.size() > 0)
							itemList = new ArrayList<ProductItemSummary>();
						
						for (String itemString: itemStrings) 
							itemList.add(new ProductItemSummary(itemString));
					}
				} else {
					if (this.command.compareTo(MERGE) == 0) 
						this.commandData = parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES);
					
					else if (this.command.compareTo(UPDATECONTENT) == 0) 
						this.commandData = parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES);

					else if (this.command.compareTo(UPDATEPAYMENTDATA) == 0) 
						this.commandData = parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES);

					else if (this.command.compareTo(ISLOCKED) == 0) 
						this.commandData = parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES);
					
					else if (this.command.compareTo(EMPDISCOUNT) == 0) {
						this.individualItem = new ProductItemSummary(parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES));
					} else {
						if (this.command.compareTo(ITEMCOMP) == 0) {
							this.individualItem = new ProductItemSummary(parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES));
						} else {
							if (this.command.compareTo(ITEMSPILL) == 0) {
								this.individualItem = new ProductItemSummary(parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES));
							} else {
								if (this.command.compareTo(REMOVE) == 0) {
									this.individualItem = new ProductItemSummary(parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES));
								} else {
									if (this.command.compareTo(TABDISCOUNT) == 0) 
										this.discountPercentage = Double.valueOf(parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES));
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// The whole input is logged before the exception, so a failed parse can be traced to
			// its message.
			logger.debug(null, xmlString);
			logger.exception(null, e);
		}
	}

	public String getTabID() {
		return tabID;
	}

	public void setTabID(String tabID) {
		this.tabID = tabID;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getCommandData() {
		return commandData;
	}

	public void setCommandData(String commandData) {
		this.commandData = commandData;
	}

	public String getClientTable() {
		return clientTable;
	}

	public void setClientTable(String clientTable) {
		this.clientTable = clientTable;
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public String getClerkCode() {
		return clerkCode;
	}

	public void setClerkCode(String clerkCode) {
		this.clerkCode = clerkCode;
	}

	public String getDataString() {
		return dataString;
	}

	public void setDataString(String dataString) {
		this.dataString = dataString;
	}

	public AuthorizationRequest getAuthRequest() {
		return authRequest;
	}

	public void setAuthRequest(AuthorizationRequest authRequest) {
		this.authRequest = authRequest;
	}

	public BestRingTransaction getBrTransaction() {
		return brTransaction;
	}

	public void setBrTransaction(BestRingTransaction brTransaction) {
		this.brTransaction = brTransaction;
	}

	public BestRingStringList getStringList() {
		return stringList;
	}

	public void setStringList(BestRingStringList stringList) {
		this.stringList = stringList;
	}

	public ArrayList<ProductItemSummary> getItemList() {
		return itemList;
	}

	public void setItemList(ArrayList<ProductItemSummary> itemList) {
		this.itemList = itemList;
	}

	public ProductItemSummary getIndividualItem() {
		return individualItem;
	}

	public void setIndividualItem(ProductItemSummary individualItem) {
		this.individualItem = individualItem;
	}

	public double getDiscountPercentage() {
		return discountPercentage;
	}

	public void setDiscountPercentage(double discountPercentage) {
		this.discountPercentage = discountPercentage;
	}
	
	/**
	 * Writes each header field only when it is non-null, then adds the CommandData that matches
	 * the command. The command itself must be set, and an exception makes the method log and
	 * return null.
	 */
	public String toXMLString() {
		String xmlString = null;
		
		try {
			logger.method_entry_trace();
			
			StringBuilder sb = new StringBuilder();
			sb.append("<CloudTabCommandAndData>\n");
			if (this.tabID != null)
				sb.append("\t<TabID>" + this.tabID + "</TabID>\n");
			if (this.command != null)
				sb.append("\t<Command>" + this.command + "</Command>\n");
			if (this.clientTable != null)
				sb.append("\t<ClientTable>" + this.clientTable + "</ClientTable>\n");
			if (this.clientCode != null)
				sb.append("\t<ClientCode>" + this.clientCode + "</ClientCode>\n");
			if (this.clerkCode != null)
				sb.append("\t<ClerkCode>" + this.clerkCode + "</ClerkCode>\n");
			// A process command with no transaction writes no CommandData at all.
			if (this.command.compareTo(PROCESS) == 0) {
				if (this.brTransaction != null) {
					EncryptionUtilities eu = new EncryptionUtilities();
					String brtXML =	brTransaction.toXMLString();
					String encTrans = eu.encrypt(brtXML, 2);
					sb.append("\t<CommandData>" + encTrans + "</CommandData>\n");
				}
			}
			
			// Process is handled by the separate test above and matches none of the names in this
			// chain, so only one CommandData is ever written.
			if (this.command.compareTo(AUTH) == 0)
				sb.append("\t<CommandData>" + this.authRequest.toXMLString() + "</CommandData>\n");
			else {
				if (this.command.compareTo(CREATE) == 0) 
					sb.append("\t<CommandData>" + this.commandData + "</CommandData>\n");
				else {
					if (this.command.compareTo(EMPDISCOUNT) == 0) 
						sb.append("\t<CommandData>" + this.individualItem.toXMLString() + "</CommandData>\n");
					else {
						if (this.command.compareTo(ITEMCOMP) == 0) 
							sb.append("\t<CommandData>" + this.individualItem.toXMLString() + "</CommandData>\n");
						else {
							if (this.command.compareTo(ITEMSPILL) == 0) 
								sb.append("\t<CommandData>" + this.individualItem.toXMLString() + "</CommandData>\n");
							else {
								if (this.command.compareTo(REMOVE) == 0) 
									sb.append("\t<CommandData>" + this.individualItem.toXMLString() + "</CommandData>\n");
								else {
									if (this.command.compareTo(ADD) == 0) {
										sb.append("\t<CommandData>");
										// Summaries are written back to back inside one
										// CommandData, and the parsing constructor collects them
										// again by their ProductItemSummary tags. An add command
										// therefore needs itemList set.
										for (ProductItemSummary piSum: this.itemList)
											sb.append(piSum.toXMLString());
										
										sb.append("</CommandData>\n");
									} else {
										if (this.command.compareTo(TABDISCOUNT) == 0) 
											sb.append("\t<CommandData>" + this.discountPercentage + "</CommandData>\n");
										else {
											if (this.command.compareTo(MERGE) == 0) 
												sb.append("\t<CommandData>" + this.commandData + "</CommandData>\n");
											
											else if (this.command.compareTo(UPDATECONTENT) == 0) 
												sb.append("\t<CommandData>" + this.commandData + "</CommandData>\n");

											else if (this.command.compareTo(UPDATEPAYMENTDATA) == 0) 
												sb.append("\t<CommandData>" + this.commandData + "</CommandData>\n");

											else if (this.command.compareTo(ISLOCKED) == 0) 
												sb.append("\t<CommandData>" + this.commandData + "</CommandData>\n");
										}
									}
								}
							}
						}
					}
				}
			}
			sb.append("</CloudTabCommandAndData>\n");
			xmlString = sb.toString();
		} catch (Exception e) {
			logger.exception(null, e);
		}
		
		// Null when building the text threw an exception; otherwise the complete message, ending
		// with a newline.
		return xmlString;
	}

}
