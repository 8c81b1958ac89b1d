/*
 * Parses one RFIDWristbandInfo element into a read-only holder. parseFromXML is the only way to
 * get an instance, and it returns null for absent or malformed data, so callers must check for
 * null. A numeric field whose tag is missing reads as 0.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

/**
 * What the local wristband table holds for one RFID tag, as the RFID tag service returns it: the
 * tag, the owner's e-mail address and how often receipts go there, the PIN, the wristband status
 * and whether its payments are declined.
 */
public class RFIDWristbandInfo {

	private String rfidTag = null;
	private String emailAddress = null;
	private String pin = null;
	private int status = 0;
	private int emailFrequency = 0;
	private int declined = 0;

	/**
	 * Private, so every instance comes from parseFromXML with all fields read.
	 */
	private RFIDWristbandInfo() {
	}

	/**
	 * Reads an RFIDWristbandInfo element. Returns null when the text holds none, which is what the
	 * service returns for an unknown tag (an empty string), or when a number in it cannot be read.
	 */
	public static RFIDWristbandInfo parseFromXML(String xmlString) {
		RFIDWristbandInfo info = null;
		try {
			XMLParser parser = XMLParser.getInstance();
			// The outer element is unwrapped first and the fields are read only from its content,
			// so matching tags elsewhere in the text are ignored.
			String data = parser.getTagValue("RFIDWristbandInfo", xmlString, XMLParser.NO_ATTRIBUTES);
			if (data != null) {
				RFIDWristbandInfo parsed = new RFIDWristbandInfo();
				parsed.rfidTag = parser.getTagValue("RFIDTag", data, XMLParser.NO_ATTRIBUTES);
				parsed.emailAddress = parser.getTagValue("EmailAddress", data, XMLParser.NO_ATTRIBUTES);
				parsed.pin = parser.getTagValue("PIN", data, XMLParser.NO_ATTRIBUTES);
				parsed.status = intValue(parser.getTagValue("Status", data, XMLParser.NO_ATTRIBUTES));
				parsed.emailFrequency = intValue(parser.getTagValue("EmailFrequency", data, XMLParser.NO_ATTRIBUTES));
				parsed.declined = intValue(parser.getTagValue("Declined", data, XMLParser.NO_ATTRIBUTES));
				// info is assigned only after every field has parsed, so a bad number yields null
				// rather than a half-filled object.
				info = parsed;
			}
		} catch (Exception e) {
			FCSLogger.getInstance().exception(null, e);
		}
		return info;
	}

	private static int intValue(String value) {
		// A missing tag gives 0, " 2 " gives 2, and "abc" throws NumberFormatException, which
		// parseFromXML catches and logs.
		return (value == null) ? 0 : Integer.parseInt(value.trim());
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getPin() {
		return pin;
	}

	public int getEmailFrequency() {
		return emailFrequency;
	}

	/**
	 * Non-zero when the wristband's payments are declined.
	 */
	public int getDeclined() {
		return declined;
	}

	/**
	 * For the log: everything but the PIN.
	 */
	@Override
	public String toString() {
		return "RFIDWristbandInfo[tag=" + rfidTag + ", email=" + emailAddress + ", status=" + status
				+ ", emailFrequency=" + emailFrequency + ", declined=" + declined + "]";
	}
}
