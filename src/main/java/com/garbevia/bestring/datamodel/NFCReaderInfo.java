/*
 * Shared holder for the ACS Reader plus the fixed slot, power action and protocol settings used
 * with it. Only the reader can change, and it stays null until something calls setReader.
 */
package com.garbevia.bestring.datamodel;

import com.acs.smartcard.Reader;

/**
 * The USB NFC reader shared by the login and payment screens, and how its card slot is driven:
 * which slot, the power action that wakes a presented tag and the protocols to use with it.
 * The login screen sets the reader; OpenNFCReaderTask opens it.
 */
public class NFCReaderInfo {

	private static NFCReaderInfo instance = null;

	private Reader reader = null;
	/**
	 * Slot 0 is the reader's contactless slot.
	 */
	private final int slotNum = 0;
	private final int powerlevel = Reader.CARD_WARM_RESET;
	/**
	 * Both flags are set, so either T=0 or T=1 may be used when the protocol is set.
	 */
	private final int protocol = Reader.PROTOCOL_T0 | Reader.PROTOCOL_T1;

	private NFCReaderInfo() {
	}

	public static synchronized NFCReaderInfo getInstance() {
		if (instance == null)
			instance = new NFCReaderInfo();

		return instance;
	}

	public Reader getReader() {
		return reader;
	}

	public void setReader(Reader reader) {
		this.reader = reader;
	}

	public int getSlotNum() {
		return slotNum;
	}

	/**
	 * The action passed to Reader.power when a tag is presented.
	 */
	public int getPowerlevel() {
		return powerlevel;
	}

	/**
	 * The protocols passed to Reader.setProtocol, as Reader protocol flags.
	 */
	public int getProtocol() {
		return protocol;
	}
}
