/*
 * Local SQLite store for RFID wristband records, kept as one shared helper whose table name is
 * fixed when the first instance is built. Callers add rows singly with insertRFIDData or as a
 * newline-separated batch with insertBatchTransaction, and read one tag back as an XML fragment
 * with getTagInfo. Both insert paths turn a six-field string array into column values through
 * convertToContentValueData, and each public method opens the database itself and closes it before
 * returning.
 */
package com.garbevia.bestring.sqlitedatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garbevia.bestring.utilities.FCSLogger;

public class SQLiteDBManager extends SQLiteOpenHelper {

	private static final String RFID_DATABASE_NAME = "brrfiddata";
	private static final String RFID_COLUMN_RFIDTAG = "rfidtag";
	private static final String RFID_COLUMN_EMAIL_ADDRESS = "emailaddress";
	private static final String RFID_COLUMN_PIN = "pin";
	private static final String RFID_COLUMN_STATUS = "status";
	private static final String RFID_COLUMN_EMAIL_FREQ = "emailfreq";
	private static final String RFID_COLUMN_DECLINED = "declined";
	/**
	 * Single shared instance; getInstance creates it on the first call only.
	 */
	private static SQLiteDBManager dbManagerInstance = null;

	private FCSLogger logger = null;
	private SQLiteDatabase db = null;
	private static final int DATABASE_VERSION = 1;
	/**
	 * Used only by onCreate to name the table; the insert and query methods take their own table
	 * name argument.
	 */
	private String tableName = null;

	public SQLiteDBManager(Context context, String tName) {
		super(context, RFID_DATABASE_NAME, null, DATABASE_VERSION);
		logger = FCSLogger.getInstance();
		tableName = tName;
	}

	/**
	 * Returns the first instance ever built, so the context and tableName of later calls are
	 * ignored.
	 */
	public static SQLiteDBManager getInstance(Context context, String tableName) {
		if (dbManagerInstance == null) {
			dbManagerInstance = new SQLiteDBManager(context, tableName);
		}

		return dbManagerInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		logger.method_entry_trace();

		String CREATE_RFID_TABLE = "Create Table " + tableName +
		"( " + RFID_COLUMN_RFIDTAG + " text, " + RFID_COLUMN_EMAIL_ADDRESS + " text, " +
		RFID_COLUMN_PIN + " text, " + RFID_COLUMN_STATUS + " int, " +
		RFID_COLUMN_EMAIL_FREQ + " int, " + RFID_COLUMN_DECLINED + " int );";

		db.execSQL(CREATE_RFID_TABLE);
	}

	/**
	 * Only logs the version change; the schema is left as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		logger.method_entry_trace();
		logger.debug(null, "Upgrading database from version " + oldVersion + " to " + newVersion);
	}
	/**
	 * Uses replaceOrThrow, so a failure throws, is logged and is not passed to the caller; the
	 * database is closed in every case.
	 */
	public void insertRFIDData(String[] linedata, String tableName) {
		SQLiteDatabase db = null;
		try {
			logger.method_entry_trace();

			db = this.getWritableDatabase();
			ContentValues data = convertToContentValueData(linedata);

			if (data != null) {
				db.replaceOrThrow(tableName, null, data);
			}

		}
		catch (Exception e) {
			logger.exception("Insert RFID Data Failed", e);
		}
		finally  {
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * Expects six fields in column order: tag, email, PIN, then status, email frequency and
	 * declined as decimal integers. A missing index or non-numeric field is logged, and the map
	 * then holds only the columns put before the failure.
	 */
	private ContentValues convertToContentValueData (String[] linedata) {
		ContentValues data = null;

		try {
			logger.method_entry_trace();

			data = new ContentValues();
			data.put(RFID_COLUMN_RFIDTAG, linedata[0]);
			data.put(RFID_COLUMN_EMAIL_ADDRESS, linedata[1]);
			data.put(RFID_COLUMN_PIN, linedata[2]);
			data.put(RFID_COLUMN_STATUS, Integer.valueOf(linedata[3]).intValue());
			data.put(RFID_COLUMN_EMAIL_FREQ, Integer.valueOf(linedata[4]).intValue());
			data.put(RFID_COLUMN_DECLINED, Integer.valueOf(linedata[5]).intValue());
		}

		catch(Exception e) {
			logger.exception("Convert RFID Data To Content Values Failed!", e);
		}
		return data;
	}

	/**
	 * Stores each six-field line in one transaction. The result is the count of all split lines,
	 * including skipped ones: "t1,a@b,1234,1,2,0\nbad" stores one row but returns 2.
	 */
	public int insertBatchTransaction (String tagdata,String tableName) {
		int size = 0;

		try {
			logger.method_entry_trace();

			// Assigns the shared db field rather than a local, so the finally block closes this
			// same handle.
			db = this.getWritableDatabase();
			db.beginTransaction();
			String wristbandData[] = tagdata.split("\n");
			logger.debug(null, "Update Entries :" + wristbandData.length);
			for (String s : wristbandData) {
				String[] linedata = s.split(",");
				// Lines with any other field count, such as a trailing empty line, are skipped
				// without logging.
				if (linedata.length == 6) {
					ContentValues data = convertToContentValueData(linedata);
					db.replaceOrThrow(tableName, null, data);
				}
			}
			size = wristbandData.length;
			// If anything throws before this point, endTransaction rolls back every row of the
			// batch and 0 is returned.
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			logger.exception("Batch Insert Of RFID Data Failed", e);
		}
		finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
		return size;
	}

	/**
	 * Returns an XML fragment for the first row matching tagId, an empty string when no row
	 * matches, and null when the query throws.
	 */
	public String getTagInfo( String tagId, String tableName) {
		Cursor cursor = null;
		String xmlString = null;

		try {
			StringBuilder sb = new StringBuilder();

			db = this.getReadableDatabase();

			cursor = db.query(tableName, new String[]{RFID_COLUMN_RFIDTAG, RFID_COLUMN_EMAIL_ADDRESS,
					RFID_COLUMN_PIN, RFID_COLUMN_STATUS, RFID_COLUMN_EMAIL_FREQ, RFID_COLUMN_DECLINED},
					RFID_COLUMN_RFIDTAG  + " = ?", new String[]{tagId}, null, null, null);

			if (cursor.moveToFirst()) {
				cursor.moveToPosition(0);
				sb.append("<RFIDWristbandInfo>\n");
				sb.append("<RFIDTag>" + cursor.getString(0) + "</RFIDTag>\n");
				sb.append("<EmailAddress>" + cursor.getString(1) + "</EmailAddress>\n");
				sb.append("<PIN>" + cursor.getString(2) + "</PIN>\n");
				sb.append("<Status>" + cursor.getInt(3) + "</Status>\n");
				sb.append("<EmailFrequency>" + cursor.getInt(4) + "</EmailFrequency>\n");
				sb.append("<Declined>" + cursor.getInt(5) + "</Declined>\n");
				sb.append("</RFIDWristbandInfo>");
			}

			xmlString = sb.toString();
		}

		catch(Exception e) {
			logger.exception(null, e);

		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return xmlString;
	}

}
