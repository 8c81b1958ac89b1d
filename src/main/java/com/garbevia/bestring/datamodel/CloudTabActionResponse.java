/*
 * Holds the answer to one cloud tab command, either built directly before a reply arrives or
 * parsed from the server's XML. Parsing never throws: anything it cannot read ends as status ERROR
 * with a readable status string, so callers can check getStatus alone. The setters let the status
 * be changed after construction.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

/**
 * The cloud tab server's answer to one CloudTabCommandAndData: the tab and command it answers, a
 * status ("OK" or "ERROR"), a status text and the command's result. The result is a tab count, a
 * tab's XML, a list of CloudTabInfo elements or a processing message, depending on the command.
 */
public class CloudTabActionResponse {

	private static final String STATUS_ERROR = "ERROR";

	private FCSLogger logger = null;

	private String tabID = null;
	private String command = null;
	private String status = null;
	private String statusString = null;
	private String response = null;

	/**
	 * An answer not yet received. The status stays null until it is set or a reply is parsed.
	 */
	public CloudTabActionResponse(String tabID, String command, String response) {
		logger = FCSLogger.getInstance();
		this.tabID = tabID;
		this.command = command;
		this.response = response;
	}

	/**
	 * Parses a server reply of the form
	 * <pre>
	 * &lt;CloudTabActionResponse&gt;
	 *   &lt;TabID&gt;..&lt;/TabID&gt; &lt;Command&gt;..&lt;/Command&gt; &lt;Status&gt;OK&lt;/Status&gt;
	 *   &lt;StatusString&gt;..&lt;/StatusString&gt; &lt;Response&gt;..&lt;/Response&gt;
	 * &lt;/CloudTabActionResponse&gt;
	 * </pre>
	 * The Response is taken out first, so tags inside it (a tab's own Status, for one) are not
	 * mistaken for the reply's. Its text is trimmed. Text that is not such a reply, such as an
	 * error message or nothing at all, becomes status ERROR with that text as the status string.
	 */
	public CloudTabActionResponse(String xmlString) {
		logger = FCSLogger.getInstance();
		try {
			logger.method_entry_trace();
			XMLParser parser = XMLParser.getInstance();
			String reply = parser.getTagValue("CloudTabActionResponse", xmlString, XMLParser.NO_ATTRIBUTES);
			if (reply == null) {
				this.status = STATUS_ERROR;
				// Blank text gets a fixed message, so an error never has an empty status string.
				this.statusString = (xmlString != null && xmlString.trim().length() > 0)
						? xmlString.trim() : "NO RESPONSE FROM SERVER.";
				return;
			}

			String header = reply;
			this.response = parser.getTagValue("Response", reply, XMLParser.NO_ATTRIBUTES);
			if (this.response != null) {
				// Take a reply whose TabID is 7, whose Response holds a tab with Status OPEN, and
				// whose own Status is OK. Cutting out the whole Response element leaves only TabID
				// and the outer Status, so the status read below is OK, not OPEN.
				int start = reply.indexOf("<Response>");
				int end = reply.indexOf("</Response>", start) + "</Response>".length();
				header = reply.substring(0, start) + reply.substring(end);
				this.response = this.response.trim();
			}

			// The header fields are read only from the text outside Response; each is null when
			// its tag is missing.
			this.tabID = parser.getTagValue("TabID", header, XMLParser.NO_ATTRIBUTES);
			this.command = parser.getTagValue("Command", header, XMLParser.NO_ATTRIBUTES);
			this.status = parser.getTagValue("Status", header, XMLParser.NO_ATTRIBUTES);
			this.statusString = parser.getTagValue("StatusString", header, XMLParser.NO_ATTRIBUTES);
			// A reply with no Status counts as an error but keeps any StatusString the server
			// sent.
			if (this.status == null) {
				this.status = STATUS_ERROR;
				if (this.statusString == null)
					this.statusString = "NO STATUS IN SERVER RESPONSE.";
			}
		} catch (Exception e) {
			logger.debug(null, xmlString);
			logger.exception(null, e);
			// A parse failure also ends as ERROR; tabID, command and response keep whatever was
			// read before the failure.
			this.status = STATUS_ERROR;
			this.statusString = "UNREADABLE SERVER RESPONSE.";
		}
	}

	public String getCommand() {
		return command;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusString() {
		return statusString;
	}

	public void setStatusString(String statusString) {
		this.statusString = statusString;
	}

	public String getResponse() {
		return response;
	}
}
