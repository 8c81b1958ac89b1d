/*
 * Lazily created single holder for the current client code, client name and clerk ID. getInstance
 * is synchronized but the plain setters and getters are not, and every field stays null until a
 * login sets it.
 */
package com.garbevia.bestring.datamodel;

/**
 * Who is logged in on this device: the client (code and name) and the clerk. One shared instance,
 * filled in by the login screens and read when tabs, transactions and receipts are built.
 */
public class LoginInfo {

	private static LoginInfo instance = null;

	private String clientCode = null;
	private String clientName = null;
	private String clerkID = null;

	private LoginInfo() {
	}

	public static synchronized LoginInfo getInstance() {
		if (instance == null)
			instance = new LoginInfo();

		return instance;
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	/**
	 * The client name also names the folder that local tabs are written to.
	 */
	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getClerkID() {
		return clerkID;
	}

	public void setClerkID(String clerkID) {
		this.clerkID = clerkID;
	}
}
