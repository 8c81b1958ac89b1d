/*
 * Describes one wristband tag and supplies the raw reader commands and hex helpers used to
 * identify and read it. The two command getters hand out the byte arrays sent to the reader, and
 * toHexString and getFGTUID turn replies into hex text. The instance holds the type, UID, PIN,
 * e-mail details and declined flag, and setUID is the only thing that changes status.
 */
package com.garbevia.bestring.datamodel;

import java.util.Locale;

/**
 * An RFID wristband tag presented to the NFC reader, and the pseudo commands (class FF) used to
 * read it. The type command passes the reader's contactless front end its "get general status"
 * command (D4 04). The reply, D5 05, an error byte, the field state, the number of targets and
 * then per target its number, receive and send bit rates and modulation type, has the first
 * target's modulation type in its ninth byte; GetNFCTagTypeTask takes 00 (ISO 14443 type A at
 * 106 kbit/s) as the wristband tag type. The UID command is the PC/SC "get data" command for the
 * UID, answered with the UID bytes and the status bytes 90 00.
 */
public class NFCTag {

	/**
	 * Tag status: nothing read yet, or the UID has been read from the tag.
	 */
	private static final int STATUS_NOT_READ = 0;
	private static final int STATUS_UID_READ = 1;

	private static final byte[] TYPE_COMMAND = { (byte) 0xFF, 0x00, 0x00, 0x00, 0x02, (byte) 0xD4, 0x04 };
	private static final byte[] UID_COMMAND = { (byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00 };

	private String type = null;
	private String uid = null;
	private String pin = null;
	private String emailAddress = null;
	private int emailFrequency = 0;
	private boolean declined = false;
	private int status = STATUS_NOT_READ;

	/**
	 * Returns a clone, so a caller that changes its array cannot alter the command that every
	 * later caller sends.
	 */
	public static byte[] getTypeCommand() {
		return TYPE_COMMAND.clone();
	}

	public static byte[] getMifareUltralightUidCommand() {
		return UID_COMMAND.clone();
	}

	/**
	 * The first length bytes as upper-case hex pairs separated by spaces, e.g. "04 A1 FF". A
	 * negative or too large length is held to the buffer.
	 */
	public static String toHexString(byte[] buffer, int length) {
		StringBuilder sb = new StringBuilder();
		if (buffer != null) {
			// A length of 5 on a 3-byte buffer prints three pairs; a negative length or a null
			// buffer gives "".
			int count = Math.max(0, Math.min(length, buffer.length));
			for (int i = 0; i < count; i++) {
				if (i > 0)
					sb.append(' ');
				// & 0xFF makes a byte such as 0xA1 print as A1 rather than as a sign-extended
				// value, and Locale.US fixes the digit format whatever the device locale.
				sb.append(String.format(Locale.US, "%02X", buffer[i] & 0xFF));
			}
		}
		return sb.toString();
	}

	/**
	 * Turns a reply to the UID command, the UID bytes followed by the two status bytes, into the
	 * status bytes first and then the UID, as hex: "90 00 04 A1 B2 C3 D4 E5 F6". The UID task
	 * drops the first four hex digits, so a failed read, which has status bytes only, leaves
	 * nothing. A reply shorter than the status bytes gives "".
	 */
	public static String getFGTUID(byte[] response, int length) {
		// length is the count of bytes the reader returned, which may be less than the buffer. A
		// count larger than the buffer gives "".
		if (response == null || length < 2 || length > response.length)
			return "";
		byte[] reordered = new byte[length];
		reordered[0] = response[length - 2];
		reordered[1] = response[length - 1];
		// Only a reply ending in 90 00 carries UID bytes; any other ending returns just those two
		// bytes as hex.
		boolean success = (response[length - 2] & 0xFF) == 0x90 && response[length - 1] == 0x00;
		if (!success)
			return toHexString(reordered, 2);
		// The UID fills the array after the two status bytes. A bare 90 00 reply of length 2 gives
		// "90 00" with no UID.
		System.arraycopy(response, 0, reordered, 2, length - 2);
		return toHexString(reordered, length);
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUid() {
		return uid;
	}

	/**
	 * Setting a UID marks the tag as read; an empty one leaves it unread.
	 */
	public void setUID(String uid) {
		this.uid = uid;
		// Null or "" sets the status back to not read, so an empty result after a good read clears
		// the read state.
		this.status = (uid != null && uid.length() > 0) ? STATUS_UID_READ : STATUS_NOT_READ;
	}

	/**
	 * 0 until the tag's UID has been read, then non-zero.
	 */
	public int getStatus() {
		return status;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setEmailFrequency(int emailFrequency) {
		this.emailFrequency = emailFrequency;
	}

	public boolean isDeclined() {
		return declined;
	}

	public void setDeclined(boolean declined) {
		this.declined = declined;
	}
}
