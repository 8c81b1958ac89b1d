/*
 * Holds one cloud tab's listing data and converts it to and from the CloudTabInfo XML element. One
 * constructor takes values directly, the other parses the element's content through the shared
 * XMLParser. toXMLString writes the element back, and CloudTabMergeRequest nests that output for
 * merge commands. The status travels as a name from STATUS_NAMES and is held as its index, so the
 * array order fixes which number each name maps to.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

/**
 * What the cloud tab server tells about one open tab, enough to list it and to name it in later
 * commands. The cloud sends one CloudTabInfo element per tab; merge requests send them back.
 */
public class CloudTabInfo {

	/**
	 * Tab status numbers, the same as BestRingTab's. The XML carries them by name.
	 */
	private static final String[] STATUS_NAMES = { "REGULAR", "COMPED", "SPILLED", "DISCOUNTED" };

	/**
	 * Used only by the parsing constructor, to log a failed parse.
	 */
	private FCSLogger logger = null;

	private String name = null;
	/**
	 * Index into STATUS_NAMES; 0, regular, is also what a missing or unrecognised status name
	 * leaves.
	 */
	private int status = 0;
	private String statusString = null;
	private double authAmount = 0.0;
	private String authorizationCode = null;
	private String clientCode = null;
	private String clientTable = null;
	private String authorizationCardType = null;
	private double tabTotal = 0.0;
	private Boolean locked = false;
	private String lockingClerkCode = null;

	public CloudTabInfo(String name, int status, String statusString, double authAmount, String authorizationCode,
			String clientCode, String clientTable, String authorizationCardType, double tabTotal, Boolean locked,
			String lockingClerkCode) {
		logger = FCSLogger.getInstance();
		this.name = name;
		this.status = status;
		this.statusString = statusString;
		this.authAmount = authAmount;
		this.authorizationCode = authorizationCode;
		this.clientCode = clientCode;
		this.clientTable = clientTable;
		this.authorizationCardType = authorizationCardType;
		this.tabTotal = tabTotal;
		// A null here would make the unboxing in toXMLString throw, so it becomes FALSE; the
		// parsing constructor always assigns a primitive result, so locked is never null.
		this.locked = (locked != null) ? locked : Boolean.FALSE;
		this.lockingClerkCode = lockingClerkCode;
	}

	/**
	 * Reads the content of a CloudTabInfo element as toXMLString writes it. Missing amounts are 0,
	 * a missing or unknown status is regular and a tab is locked only for Locked YES or TRUE. A
	 * parse failure is logged and leaves the fields read so far.
	 */
	public CloudTabInfo(String xmlString) {
		logger = FCSLogger.getInstance();
		try {
			logger.method_entry_trace();
			XMLParser parser = XMLParser.getInstance();
			this.name = parser.getTagValue("TabName", xmlString, XMLParser.NO_ATTRIBUTES);

			// Names match after trimming and ignoring case, e.g. " spilled" gives 2. A name not in
			// the array leaves status at 0. The loop does not break, but the names are distinct,
			// so at most one index matches.
			String statusName = parser.getTagValue("Status", xmlString, XMLParser.NO_ATTRIBUTES);
			if (statusName != null) {
				for (int i = 0; i < STATUS_NAMES.length; i++) {
					if (STATUS_NAMES[i].equalsIgnoreCase(statusName.trim()))
						this.status = i;
				}
			}

			this.statusString = parser.getTagValue("StatusString", xmlString, XMLParser.NO_ATTRIBUTES);
			this.authorizationCode = parser.getTagValue("AuthorizationCode", xmlString, XMLParser.NO_ATTRIBUTES);
			this.clientCode = parser.getTagValue("ClientCode", xmlString, XMLParser.NO_ATTRIBUTES);
			this.clientTable = parser.getTagValue("ClientTable", xmlString, XMLParser.NO_ATTRIBUTES);
			this.authorizationCardType = parser.getTagValue("AuthorizationCardType", xmlString, XMLParser.NO_ATTRIBUTES);
			this.lockingClerkCode = parser.getTagValue("LockingClerkCode", xmlString, XMLParser.NO_ATTRIBUTES);

			// "Yes" or " TRUE " lock the tab, while "1", "NO" or a missing tag leave it unlocked.
			String lockedString = parser.getTagValue("Locked", xmlString, XMLParser.NO_ATTRIBUTES);
			this.locked = (lockedString != null)
					&& (lockedString.trim().equalsIgnoreCase("yes") || lockedString.trim().equalsIgnoreCase("true"));

			// Amounts are parsed last, so a number that Double.valueOf rejects throws only after
			// every text field has been set. The amounts then keep 0 or what was read before the
			// failure. Double's own text such as "1.0E7" is accepted, which matches what
			// toXMLString writes.
			String amount = parser.getTagValue("AuthorizedAmount", xmlString, XMLParser.NO_ATTRIBUTES);
			if (amount != null)
				this.authAmount = Double.valueOf(amount.trim());
			String total = parser.getTagValue("TabTotal", xmlString, XMLParser.NO_ATTRIBUTES);
			if (total != null)
				this.tabTotal = Double.valueOf(total.trim());
		} catch (Exception e) {
			// The raw XML is logged along with the exception so the rejected input can be seen.
			logger.debug(null, xmlString);
			logger.exception(null, e);
		}
	}

	public String getName() {
		return name;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * The summary the cloud shows for the tab, e.g. "3 Item(s), $12.50".
	 */
	public String getStatusString() {
		return statusString;
	}

	public double getAuthAmount() {
		return authAmount;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public String getClientCode() {
		return clientCode;
	}

	public String getClientTable() {
		return clientTable;
	}

	public String getAuthorizationCardType() {
		return authorizationCardType;
	}

	public double getTabTotal() {
		return tabTotal;
	}

	public Boolean getLocked() {
		return locked;
	}

	public String getLockingClerkCode() {
		return lockingClerkCode;
	}

	/**
	 * Null values are left out, which the parsing constructor reads back as null or 0.
	 */
	public String toXMLString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<CloudTabInfo>\n");
		if (name != null)
			sb.append("\t<TabName>" + name + "</TabName>\n");
		// An index outside the array, e.g. 7 or -1, is written as REGULAR, so the output always
		// parses back to a known status.
		String statusName = (status >= 0 && status < STATUS_NAMES.length) ? STATUS_NAMES[status] : STATUS_NAMES[0];
		sb.append("\t<Status>" + statusName + "</Status>\n");
		if (statusString != null)
			sb.append("\t<StatusString>" + statusString + "</StatusString>\n");
		// Amounts, the total and Locked are always written because they are primitives or never
		// null. Amounts use Double's default text, e.g. 12.5 or 1.0E7.
		sb.append("\t<AuthorizedAmount>" + authAmount + "</AuthorizedAmount>\n");
		if (authorizationCode != null)
			sb.append("\t<AuthorizationCode>" + authorizationCode + "</AuthorizationCode>\n");
		if (clientCode != null)
			sb.append("\t<ClientCode>" + clientCode + "</ClientCode>\n");
		if (clientTable != null)
			sb.append("\t<ClientTable>" + clientTable + "</ClientTable>\n");
		if (authorizationCardType != null)
			sb.append("\t<AuthorizationCardType>" + authorizationCardType + "</AuthorizationCardType>\n");
		sb.append("\t<TabTotal>" + tabTotal + "</TabTotal>\n");
		sb.append("\t<Locked>" + (locked ? "YES" : "NO") + "</Locked>\n");
		if (lockingClerkCode != null)
			sb.append("\t<LockingClerkCode>" + lockingClerkCode + "</LockingClerkCode>\n");
		sb.append("</CloudTabInfo>\n");
		return sb.toString();
	}
}
