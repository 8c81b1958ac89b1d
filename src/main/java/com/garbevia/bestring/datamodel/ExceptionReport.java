/*
 * Captures a throwable together with the current LoginInfo values, the time and, optionally, a
 * DeviceInfo. It then formats them as XML and hands itself to ExceptionReportUploadTask. The login
 * fields are read once at construction, so the setters are the only way to change them afterwards,
 * e.g. to put in placeholders before sendReport. Failures while building, sending or formatting
 * are logged rather than thrown.
 */
package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.asynctask.ExceptionReportUploadTask;
import com.garbevia.bestring.utilities.FCSLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * An exception caught somewhere in the app, with who was logged in and which device it happened
 * on, ready to be sent to the exception report handler.
 */
public class ExceptionReport {

	private FCSLogger logger = null;

	private String clientCode = null;
	private String clientTable = null;
	private String clerkCode = null;
	private String exceptionText = null;
	private String stackTrace = null;
	/**
	 * Set first in the constructor, so it records when the report was built, not when it is sent.
	 */
	private Date timeStamp = null;
	private DeviceInfo deviceInfo = null;

	/**
	 * Takes client code, client name (as the client table) and clerk from the current login;
	 * each stays null when nobody is logged in, so callers can put placeholders in. The device
	 * is read only when a context is given.
	 */
	public ExceptionReport(Throwable exception, Context context) {
		logger = FCSLogger.getInstance();
		try {
			logger.method_entry_trace();
			this.timeStamp = new Date();

			LoginInfo loginInfo = LoginInfo.getInstance();
			this.clientCode = loginInfo.getClientCode();
			this.clientTable = loginInfo.getClientName();
			this.clerkCode = loginInfo.getClerkID();

			if (exception != null) {
				// toString gives only the class and message. The full trace is printed into a
				// StringWriter, and the flush makes sure all of it has reached the writer before
				// it is read.
				this.exceptionText = exception.toString();
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				exception.printStackTrace(pw);
				pw.flush();
				this.stackTrace = sw.toString();
			}

			// Without a context no DeviceInfo is built, and the XML then has no DeviceInfo
			// element.
			if (context != null)
				this.deviceInfo = new DeviceInfo(context);
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public String getClientTable() {
		return clientTable;
	}

	public void setClientTable(String clientTable) {
		this.clientTable = clientTable;
	}

	public String getClerkCode() {
		return clerkCode;
	}

	public void setClerkCode(String clerkCode) {
		this.clerkCode = clerkCode;
	}

	/**
	 * Uploads the report in the background. The upload happens only on a good network, and a
	 * report that cannot be sent is dropped.
	 */
	public void sendReport() {
		try {
			logger.method_entry_trace();
			new ExceptionReportUploadTask(this).execute("ExceptionReport");
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}

	/**
	 * The report as the exception report handler receives it. Fields that are null are left out;
	 * the time is written both as epoch milliseconds and as text.
	 */
	public String toXMLString() {
		// Stays null if building fails, so callers get null rather than partial XML.
		String xmlString = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("<ExceptionReport>\n");
			if (clientCode != null)
				sb.append("<ClientCode>" + clientCode + "</ClientCode>\n");
			if (clientTable != null)
				sb.append("<ClientTable>" + clientTable + "</ClientTable>\n");
			if (clerkCode != null)
				sb.append("<ClerkCode>" + clerkCode + "</ClerkCode>\n");
			sb.append("<UnixTimeStamp>" + timeStamp.getTime() + "</UnixTimeStamp>\n");
			// The FULL style uses the device's default locale and time zone, so this text varies
			// between devices while UnixTimeStamp stays comparable.
			DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
			sb.append("<TimeStamp>" + formatter.format(timeStamp) + "</TimeStamp>\n");
			if (exceptionText != null)
				sb.append("<Exception>" + exceptionText + "</Exception>\n");
			if (stackTrace != null)
				sb.append("<StackTrace>" + stackTrace + "</StackTrace>\n");
			if (deviceInfo != null)
				sb.append(deviceInfo.toXMLString());
			sb.append("</ExceptionReport>\n");
			xmlString = sb.toString();
		} catch (Exception e) {
			logger.exception(null, e);
		}
		return xmlString;
	}
}
