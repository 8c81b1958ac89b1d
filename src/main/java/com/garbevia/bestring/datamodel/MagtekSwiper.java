/*
 * Finds a HID card swiper among the attached USB devices, asks for permission, opens and claims
 * its interface, and reads raw swipe reports that it splits into track strings. getDevice, which
 * getPermission also calls, must run before getDeviceData because it records the device that the
 * read works on. It also drops the open connection when the swiper changes or disappears. The
 * connection, interface and endpoint are opened lazily on the first read and then reused, and all
 * public methods synchronize on the single instance.
 */
package com.garbevia.bestring.datamodel;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.garbevia.bestring.utilities.FCSLogger;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * A USB card swiper in HID mode: a HID interface that is neither keyboard nor mouse, with an
 * interrupt IN endpoint. (A swiper in keyboard mode types its tracks into the focused field
 * instead.) getDeviceData reads one swipe report and splits it into the three tracks.
 *
 * A swipe report holds one decode status byte per track (0 when the track read well), one length
 * byte per track, one card encode type byte and then three equal blocks of track data, one per
 * track, each holding its track's characters at the start.
 */
public class MagtekSwiper {

	/**
	 * Action of the broadcast that answers the permission request; the intent names this package,
	 * so only this app receives it.
	 */
	private static final String ACTION_USB_PERMISSION = "com.garbevia.bestring.SWIPER_USB_PERMISSION";

	private static final int HID_PROTOCOL_NONE = 0;
	/**
	 * Three status bytes, three length bytes and one encode type byte, so track data begins at
	 * offset 7.
	 */
	private static final int HEADER_LENGTH = 7;
	/**
	 * Milliseconds to wait for the first packet; follow-up packets get a fifth of this, 50 ms.
	 */
	private static final int READ_TIMEOUT = 250;

	private static MagtekSwiper instance = null;

	private FCSLogger logger = null;
	private Context context = null;
	private UsbManager usbManager = null;

	private UsbDevice device = null;
	private UsbDeviceConnection connection = null;
	private UsbInterface hidInterface = null;
	private UsbEndpoint inEndpoint = null;

	private String track1 = null;
	private String track2 = null;
	private String track3 = null;

	/**
	 * Keeps the application context rather than the caller's, so the shared instance does not hold
	 * on to a screen.
	 */
	private MagtekSwiper(Context context) {
		logger = FCSLogger.getInstance();
		this.context = context.getApplicationContext();
		this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Once the instance exists, the context passed on later calls is ignored.
	 */
	public static synchronized MagtekSwiper getInstance(Context context) {
		if (instance == null)
			instance = new MagtekSwiper(context);

		return instance;
	}

	/**
	 * The attached swiper, looked up again on every call so that plugging and unplugging are
	 * noticed, or null when none is attached.
	 */
	public synchronized UsbDevice getDevice() {
		UsbDevice found = null;
		try {
			if (usbManager != null) {
				HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
				if (deviceList != null) {
					for (UsbDevice candidate : deviceList.values()) {
						if (findSwipeInterface(candidate) != null) {
							found = candidate;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}

		// A connection claimed for an old device is useless once the swiper is different or gone,
		// so it is closed before device is replaced.
		if (found == null || !found.equals(device))
			closeConnection();
		device = found;
		return found;
	}

	/**
	 * Asks the user to let the app use the swiper, unless it may already.
	 */
	public synchronized void getPermission() {
		try {
			UsbDevice swiper = getDevice();
			if (swiper != null && !usbManager.hasPermission(swiper)) {
				// FLAG_IMMUTABLE is passed from Android M on; earlier versions get no flags.
				int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
				PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
						new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flags);
				usbManager.requestPermission(swiper, permissionIntent);
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}

	/**
	 * Waits briefly for a swipe report and keeps its tracks for getTrack1 to getTrack3. Without a
	 * swipe, without permission or on a read error all three tracks are null. Blocks for up to
	 * a quarter of a second, so it runs off the UI thread.
	 */
	public synchronized void getDeviceData() {
		track1 = null;
		track2 = null;
		track3 = null;
		try {
			// device is whatever the last getDevice call found. With none, or until the user
			// grants permission, the tracks just stay null.
			if (device == null || !usbManager.hasPermission(device))
				return;
			// The connection opens on the first read after a lookup and is kept for later reads.
			if (connection == null && !openConnection())
				return;

			byte[] report = readReport();
			if (report != null)
				parseReport(report);
		} catch (Exception e) {
			logger.exception(null, e);
			// Closing after an error makes the next call reopen the device and claim the interface
			// again.
			closeConnection();
		}
	}

	public synchronized String getTrack1() {
		return track1;
	}

	public synchronized String getTrack2() {
		return track2;
	}

	public synchronized String getTrack3() {
		return track3;
	}

	/**
	 * The first qualifying interface wins. It must also have an interrupt IN endpoint, so HID
	 * interfaces without one are skipped.
	 */
	private static UsbInterface findSwipeInterface(UsbDevice candidate) {
		for (int i = 0; i < candidate.getInterfaceCount(); i++) {
			UsbInterface usbInterface = candidate.getInterface(i);
			if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID
					&& usbInterface.getInterfaceProtocol() == HID_PROTOCOL_NONE
					&& findInEndpoint(usbInterface) != null)
				return usbInterface;
		}
		return null;
	}

	private static UsbEndpoint findInEndpoint(UsbInterface usbInterface) {
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
					&& endpoint.getDirection() == UsbConstants.USB_DIR_IN)
				return endpoint;
		}
		return null;
	}

	private boolean openConnection() {
		hidInterface = findSwipeInterface(device);
		inEndpoint = (hidInterface != null) ? findInEndpoint(hidInterface) : null;
		if (inEndpoint == null)
			return false;

		connection = usbManager.openDevice(device);
		if (connection == null)
			return false;
		// Claimed with force, which detaches a kernel driver holding the interface. If the claim
		// fails, the connection is closed so that the next read starts over.
		if (!connection.claimInterface(hidInterface, true)) {
			closeConnection();
			return false;
		}
		return true;
	}

	private void closeConnection() {
		if (connection != null) {
			try {
				// The interface is released before the connection closes. The fields are cleared
				// even when closing throws, so a later read starts fresh.
				if (hidInterface != null)
					connection.releaseInterface(hidInterface);
				connection.close();
			} catch (Exception e) {
				logger.exception(null, e);
			}
		}
		connection = null;
		hidInterface = null;
		inEndpoint = null;
	}

	/**
	 * A report longer than the endpoint's packet size comes as several packets; reading stops at
	 * a short packet or when no more arrive. Null when nothing arrived.
	 */
	private byte[] readReport() {
		// Packets are at least 8 bytes even if the endpoint reports less. With 64-byte packets, a
		// 337-byte report arrives as five full packets and one of 17, and the short one ends the
		// loop.
		int packetSize = Math.max(inEndpoint.getMaxPacketSize(), 8);
		byte[] packet = new byte[packetSize];
		ByteArrayOutputStream report = new ByteArrayOutputStream();

		// bulkTransfer returns a negative count on timeout or error, which ends the loop with
		// whatever was collected so far.
		int read = connection.bulkTransfer(inEndpoint, packet, packetSize, READ_TIMEOUT);
		while (read > 0) {
			report.write(packet, 0, read);
			if (read < packetSize)
				break;
			read = connection.bulkTransfer(inEndpoint, packet, packetSize, READ_TIMEOUT / 5);
		}
		return (report.size() > 0) ? report.toByteArray() : null;
	}

	private void parseReport(byte[] report) {
		// A report of 7 bytes or fewer holds no track data and leaves all tracks null.
		if (report.length <= HEADER_LENGTH)
			return;
		// For a 343-byte report each block is (343 - 7) / 3 = 112 bytes, so track 2 starts at 7 +
		// 112 = 119. A length byte of 200 is cut to 112, so the copy stays inside the block.
		int blockSize = (report.length - HEADER_LENGTH) / 3;
		String[] tracks = new String[3];
		for (int t = 0; t < 3; t++) {
			// & 0xFF reads each byte as 0 to 255 instead of as a negative Java byte.
			int status = report[t] & 0xFF;
			int length = Math.min(report[3 + t] & 0xFF, blockSize);
			if (status == 0 && length > 0) {
				int start = HEADER_LENGTH + t * blockSize;
				StringBuilder sb = new StringBuilder(length);
				// Each byte value becomes the char with the same code.
				for (int i = 0; i < length; i++)
					sb.append((char) (report[start + i] & 0xFF));
				tracks[t] = sb.toString();
			}
		}
		track1 = tracks[0];
		track2 = tracks[1];
		track3 = tracks[2];
	}
}
