/*
 * Carries an amount and encrypted payment data to and from XML. The first constructor takes them
 * directly, the second parses an AuthorizationRequest element, and toXMLString writes one. Both
 * constructors fetch the shared logger.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

/**
 * The data of a cloud "auth" command: the card of a tab and the amount to hold on it.
 */
public class AuthorizationRequest {

	private FCSLogger logger = null;

	private EncryptedPaymentData epd = null;
	private double amount = 0.0;

	public AuthorizationRequest(EncryptedPaymentData epd, double amount) {
		logger = FCSLogger.getInstance();
		this.epd = epd;
		this.amount = amount;
	}

	/**
	 * Reads the XML toXMLString writes. Without payment data epd stays null; without an amount
	 * the amount is 0. A parse failure is logged and leaves the fields read so far.
	 */
	public AuthorizationRequest(String xmlString) {
		logger = FCSLogger.getInstance();
		try {
			logger.method_entry_trace();
			XMLParser parser = XMLParser.getInstance();
			String amountString = parser.getTagValue("Amount", xmlString, XMLParser.NO_ATTRIBUTES);
			if (amountString != null)
				this.amount = Double.valueOf(amountString.trim());

			String paymentData = parser.getTagValue("EncryptedPaymentData", xmlString, XMLParser.NO_ATTRIBUTES);
			if (paymentData != null) {
				this.epd = new EncryptedPaymentData();
				// EncryptedPaymentData reads its own fields from the element's content.
				this.epd.parseFromXMLString(paymentData);
			}
		} catch (Exception e) {
			logger.debug(null, xmlString);
			logger.exception(null, e);
		}
	}

	public double getAmount() {
		return amount;
	}

	/**
	 * The payment data goes in the encrypted form EncryptedPaymentData writes, and is left out
	 * when there is none or it cannot be written.
	 */
	public String toXMLString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<AuthorizationRequest>\n");
		// The amount is written with Java's double-to-text conversion, so 12.5 becomes "12.5",
		// which the parsing constructor reads back with Double.valueOf.
		sb.append("<Amount>" + amount + "</Amount>\n");
		if (epd != null) {
			String epdXML = epd.toXMLString();
			if (epdXML != null)
				sb.append(epdXML + "\n");
		}
		sb.append("</AuthorizationRequest>\n");
		return sb.toString();
	}
}
