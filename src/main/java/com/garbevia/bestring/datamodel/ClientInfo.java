/*
 * A plain holder for a client's name, code and password, each null until set; the getters return
 * the values exactly as set, with no checks.
 */
package com.garbevia.bestring.datamodel;

/**
 * One client offered on the client login screen.
 */
public class ClientInfo {

	private String clientName = null;
	private String clientCode = null;
	private String password = null;

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
