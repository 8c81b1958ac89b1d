/*
 * Collects the tablet's serial number, Wi-Fi MAC address and software version, either from the
 * running device or from XML, and writes them back as a DeviceInfo element. Every value starts as
 * UNKNOWN and is replaced only when a source yields a non-null value. So no getter returns null,
 * and the XML always holds all three tags.
 */
package com.garbevia.bestring.datamodel;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.garbevia.bestring.utilities.ConfigurationManager;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

/**
 * Identifies the tablet a transaction, tab or report came from: its serial number, network MAC
 * address and the app version it runs. The serial number is also part of every transaction ID.
 */
public class DeviceInfo
{
	private static final String UNKNOWN = "UNKNOWN";

	private FCSLogger logger = null;

	private String serialNumber = UNKNOWN;
	private String macAddress = UNKNOWN;
	private String softwareVersion = UNKNOWN;

	/**
	 * Reads this device. The serial number is the build serial where the system still reports
	 * one, otherwise the device's Android ID.
	 */
	public DeviceInfo(Context context)
	{
		logger = FCSLogger.getInstance();
		try
		{
			logger.method_entry_trace();

			String serial = null;
			// Reading Build.SERIAL has its own catch, so a failure there still lets the Android ID
			// fallback and the later steps run.
			try
			{
				serial = Build.SERIAL;
			}
			catch (Exception e)
			{
				logger.exception(null, e);
			}
			// A null or empty serial, or one equal to Build.UNKNOWN in any case, falls back to the
			// Android ID. If that is also null or empty, UNKNOWN stays.
			if (serial == null || serial.length() == 0 || Build.UNKNOWN.equalsIgnoreCase(serial))
			{
				serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			if (serial != null && serial.length() > 0)
			{
				this.serialNumber = serial;
			}

			// The MAC lookup is also caught on its own. When the Wi-Fi service or its connection
			// info is missing, the MAC stays UNKNOWN and the version is still read.
			try
			{
				WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = (wifi != null) ? wifi.getConnectionInfo() : null;
				if (info != null && info.getMacAddress() != null)
				{
					this.macAddress = info.getMacAddress();
				}
			}
			catch (Exception e)
			{
				logger.exception(null, e);
			}

			// The version text of appconfig, e.g. "Version 4.3.1", which the transaction service
			// reads the version number out of. The package version name stands in without it.
			ConfigurationManager cm = ConfigurationManager.getInstance();
			String version = cm.getProperty("version");
			// After a first miss, the manager is given the application context and asked once more
			// before any fallback.
			if (version == null)
			{
				cm.setContext(context.getApplicationContext());
				version = cm.getProperty("version");
			}
			if (version == null)
			{
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			}
			if (version != null)
			{
				this.softwareVersion = version;
			}
		}
		catch (Exception e)
		{
			// A failure here, such as the package lookup throwing, keeps whatever was set before
			// it.
			logger.exception(null, e);
		}
	}

	/**
	 * Reads the DeviceInfo element toXMLString writes, from that element or any XML holding it,
	 * such as a transaction. Values that are missing stay UNKNOWN.
	 */
	public DeviceInfo(String xmlString)
	{
		logger = FCSLogger.getInstance();
		try
		{
			logger.method_entry_trace();
			XMLParser parser = XMLParser.getInstance();
			// The three values are looked up only inside the DeviceInfo element's content, so
			// same-named tags elsewhere in a larger document are not picked up.
			String deviceData = parser.getTagValue("DeviceInfo", xmlString, XMLParser.NO_ATTRIBUTES);
			if (deviceData != null)
			{
				String value = parser.getTagValue("SerialNumber", deviceData, XMLParser.NO_ATTRIBUTES);
				if (value != null)
					this.serialNumber = value;
				value = parser.getTagValue("MacAddress", deviceData, XMLParser.NO_ATTRIBUTES);
				if (value != null)
					this.macAddress = value;
				value = parser.getTagValue("SoftwareVersion", deviceData, XMLParser.NO_ATTRIBUTES);
				if (value != null)
					this.softwareVersion = value;
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public String getSoftwareVersion()
	{
		return softwareVersion;
	}

	public String toXMLString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<DeviceInfo>\n");
		sb.append("<SerialNumber>" + serialNumber + "</SerialNumber>\n");
		sb.append("<MacAddress>" + macAddress + "</MacAddress>\n");
		sb.append("<SoftwareVersion>" + softwareVersion + "</SoftwareVersion>\n");
		sb.append("</DeviceInfo>\n");
		return sb.toString();
	}
}
