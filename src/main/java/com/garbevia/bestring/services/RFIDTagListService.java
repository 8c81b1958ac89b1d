/*
 * Keeps a local SQLite table of RFID tag records in step with a server and answers tag lookups
 * from it over Binder. onCreate sets up logging and a one-thread scheduler and starts a repeating
 * sync. onBind and onStartCommand record the "tableName" intent extra, which names the database
 * table, the sync request and the properties file. Each sync reads the last success time from
 * "<tableName>.properties", posts paged requests, gunzips and decrypts each response, bulk-inserts
 * it, and stores the current time once a short page arrives. Lookups and inserts lock the same
 * monitor and share the dbManager field.
 */
package com.garbevia.bestring.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;

import com.garbevia.bestring.asynctask.ConnectivityCheckTask;
import com.garbevia.bestring.sqlitedatabase.SQLiteDBManager;
import com.garbevia.bestring.utilities.ConfigurationManager;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class RFIDTagListService extends Service
{
	private FCSLogger logger = null;
	private ConfigurationManager cfgManager = null;
	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture<?> processorHandle = null;
	/**
	 * Holds the table name from the last intent given to onBind or onStartCommand; the sync, the
	 * database instance and the properties file name all read it.
	 */
	private String tableName = null;
	private EncryptionUtilities eu = null;
	/**
	 * Shared by lookups and inserts; each replaces and closes it while holding the service's
	 * monitor, so only one of them uses it at a time.
	 */
	SQLiteDBManager dbManager = null;

	/**
	 * Registered client callbacks; onDestroy kills the list so the registrations are dropped when
	 * the service ends.
	 */
	private final RemoteCallbackList<IRFIDTagServiceCallback> mCallbacks = new RemoteCallbackList<IRFIDTagServiceCallback>();

	private final IRFIDTagService.Stub mBinder = new IRFIDTagService.Stub()
	{
		@Override
		public String getRFIDWristbandInfo(String tagID, String tableName)
		{
			String xmlString = null;
			try
			{
				logger.method_entry_trace();
				// A null tagID returns null without opening the database; any exception is logged
				// and also yields null.
				if (tagID != null)
				{
					xmlString = getInfoForRFIDTag(tagID, tableName);
				}
			}
			catch (Exception e)
			{
				logger.exception(null, e);
			}
			return xmlString;
		}

		private String getInfoForRFIDTag(String tagID, String tableName)
		{
			String wiXMLString = null;
			// Locks the same monitor as the synchronized insertDataInLocalDB, so a lookup never
			// runs during a batch insert from the sync thread.
			synchronized (RFIDTagListService.this)
			{
				try
				{
					logger.method_entry_trace();
					if (tagID != null)
					{
						dbManager = SQLiteDBManager.getInstance(RFIDTagListService.this, tableName);
						wiXMLString = dbManager.getTagInfo(tagID, tableName);
					}
				}
				catch (Exception e)
				{
					logger.exception(null, e);
				}
				finally
				{
					dbManager.close();
				}
			}
			return wiXMLString;
		}

		@Override
		public void initialTagListUpdate()
		{
			// Runs a sync directly on the calling thread, outside the scheduler.
			updateRFIDTagList();
		}

		@Override
		public void schedulerStart()
		{
			// Each call adds another fixed-delay task to the one-thread scheduler, next to the one
			// started in onCreate, and overwrites processorHandle.
			scheduleProcessing();
		}

		@Override
		public void registerCallback(IRFIDTagServiceCallback cb)
		{
			if (cb != null)
				mCallbacks.register(cb);
		}

		@Override
		public void unregisterCallback(IRFIDTagServiceCallback cb)
		{
			if (cb != null)
				mCallbacks.unregister(cb);
		}

	};

	@Override
	public IBinder onBind(Intent intent)
	{
		logger.method_entry_trace();
		tableName = intent.getStringExtra("tableName");
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			GeneralUtilities.setContext(this);
			logger = FCSLogger.getInstance();
			if (GeneralUtilities.developmentMode() == 0)
				logger.setLevel(FCSLogger.RELEASE);
			else
				logger.setLevel(FCSLogger.VERBOSE);

			logger.method_entry_trace();
			cfgManager = ConfigurationManager.getInstance();
			eu = new EncryptionUtilities();
			// One worker thread, so scheduled syncs run one after another and never overlap.
			scheduler = Executors.newScheduledThreadPool(1);
			scheduleProcessing();
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}

	@Override
	public int onStartCommand(Intent i, int startType, int startId)
	{
		logger.method_entry_trace();
		tableName = i.getStringExtra("tableName");
		// START_STICKY asks the system to restart the service if it is killed.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		try
		{
			logger.method_entry_trace();
			super.onDestroy();
			mCallbacks.kill();
			scheduler.shutdownNow();
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}

	public void scheduleProcessing()
	{
		logger.method_entry_trace();
		Runnable fcsProcessor = new Runnable()
		{
			public void run()
			{
				try
				{
					logger.method_entry_trace();
					updateRFIDTagList();
				}
				catch (Exception e)
				{
					logger.exception(null, e);
				}
			}
		};
		// The first sync starts after 3 seconds, and each later one 120 seconds after the previous
		// one finishes, so a slow download pushes later runs back.
		processorHandle = scheduler.scheduleWithFixedDelay(fcsProcessor,
		      3L,
		      120L, TimeUnit.SECONDS);
	}

	private void updateRFIDTagList()
	{
		try
		{
			logger.method_entry_trace();
			URL url;
			// A value of -1 means the properties file could not be read or parsed and skips the
			// sync entirely; 0, when no file exists yet, is sent as it is.
			long timestamp = getLastUpdatedTimestamp(this, tableName);
			logger.debug(null, "timestamp=" + timestamp);
			// offset is the page size sent to the server; size starts equal to it so the paging
			// loop runs at least once.
			int offset = 25000;
			int page = 0;
			int size = offset;
			String encryptionKey = "key=YOUR_TAG_LIST_KEY&";
			String command = "command=UpdateWristbandData&";
			String mDevID = "tableName=" + tableName + "&";
			String lastsyncdT = "timestamp=" + timestamp + "&";
			String offsetS = "offset=" + offset;
			if (timestamp >= 0)
			{
				if (GeneralUtilities.getNetworkStatus() == ConnectivityCheckTask.GOOD_NETWORK)
				{
					url = new URL(cfgManager.getProperty("rfidTagListURL"));
					if ((GeneralUtilities.festivalMode()) == 1)
					{
						url = new URL(cfgManager.getProperty("rfidTagListURL-FESTIVAL"));
					}
					if ((GeneralUtilities.developmentMode()) == 1)
					{
						url = new URL(cfgManager.getProperty("rfidTagListURL-DEVMODE"));
					}
					else if ((GeneralUtilities.developmentMode()) == 2)
					{
						url = new URL(cfgManager.getProperty("rfidTagListURL-TESTMODE"));
					}
					logger.debug(null, "URL :" + url);
					logger.debug(null, "table name :" + tableName);
					// Fetch pages until a page comes back smaller than the requested offset
					while (offset == size)
					{
						try
						{
							// As a system property, this turns off HTTP connection reuse for every
							// connection in the process, not only this one.
							System.setProperty("http.keepAlive", "false");
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setReadTimeout(180000);
							conn.setConnectTimeout(30000);
							conn.setRequestMethod("POST");
							conn.setUseCaches(false);
							// Chunked mode streams the body without a known length; 0 asks for the
							// default chunk size.
							conn.setChunkedStreamingMode(0);
							conn.setDoOutput(true);
							conn.setDoInput(true);

							// Connect
							OutputStreamWriter writer = new OutputStreamWriter(
							      conn.getOutputStream());

							// Write data
							writer.write(command);
							writer.write(mDevID);
							writer.write(lastsyncdT);
							writer.write(encryptionKey);
							// page goes up only after a full page, so the server receives page=0,
							// page=1 and so on, each with offset=25000.
							writer.write("page=" + page + "&");
							writer.write(offsetS);

							writer.flush();
							writer.close();

							int responseCode = conn.getResponseCode();

							if ((responseCode == HttpURLConnection.HTTP_OK))
							{
								InputStream in = conn.getInputStream();
								// The body must be gzip data; a plain body makes GZIPInputStream
								// throw, which is caught below and ends the sync without saving
								// the timestamp.
								GZIPInputStream gin = new GZIPInputStream(in);
								BufferedReader r = new BufferedReader(new InputStreamReader(gin));
								StringBuilder tagData = new StringBuilder();
								String line;
								// readLine drops line breaks, so lines are joined with nothing
								// between them before decryption.
								while ((line = r.readLine()) != null)
								{
									tagData.append(line);
								}
								r.close();
								gin.close();
								in.close();
								String getResponse = tagData.toString();
								logger.debug(null, "RFID TAG TABLET SERVLET DATA ENCRYPTED LENGTH:"
								      + getResponse.length());
								// The literal "NO UPDATES" means nothing to insert; size 0 ends
								// the loop and still counts as a completed sync.
								if ((getResponse.compareTo("NO UPDATES") != 0))
								{
									String data = eu.decrypt(getResponse, 1);
									logger.debug(null, "RFID TAG TABLET SERVLET DATA :" + data);
									logger.debug(null,
									      "RFID TAG TABLET SERVLET DATA LENGTH:" + data.length());
									// The next loop check compares the inserted row count with the
									// page size. For example, page 0 inserts 25000, so size equals
									// offset and page 1 is requested; page 1 inserts 1200, and the
									// loop ends.
									size = insertDataInLocalDB(data, tableName);
									page++;
									logger.debug("getRFIDData,  ", "size: " + size);
									logger.debug("getRFIDData,  ", "page: " + page);
								}
								else
								{
									size = 0;
									logger.debug("getRFIDData,  ", "size: " + size);
									logger.debug(null,
									      "RFID TAG TABLET SERVLET DATA :NO UPDATES");
								}
							}
							else
							{
								// Any status other than 200 ends the whole sync at once without
								// saving the timestamp, so the next run sends the old one again.
								logger.debug(null, "Conn RC = " + conn.getResponseCode());
								conn.disconnect();
								return;
							}
							conn.disconnect();
						}
						catch (Exception e)
						{
							logger.exception(null, e);
							return;
						}
					}
					// True when the last page was short or had no updates; the stored value is
					// this device's clock at the end of the sync.
					if (offset > size)
					{
						try
						{
							long date = new Date().getTime();
							setLastUpdatedTimestamp(this, tableName, String.valueOf(date));
						}
						catch (Exception e)
						{
							logger.exception(null, e);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}

	/**
	 * Synchronized on the service so it excludes getInfoForRFIDTag; returns the count from
	 * insertBatchTransaction, or 0 when tableName is null or the insert throws.
	 */
	private synchronized int insertDataInLocalDB(String tagData, String tableName)
	{
		int size = 0;
		try
		{
			if (tableName != null)
			{
				dbManager = SQLiteDBManager.getInstance(this, tableName);
				size = dbManager.insertBatchTransaction(tagData, tableName);
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
		finally
		{
			dbManager.close();
		}
		return size;
	}

	private int updateWristbandInfoStorage(String tagdata, String tableName)
	{
		int size = 0;
		try
		{
			logger.method_entry_trace();
			if (tableName != null)
			{
				String[] updateString = tagdata.split("\n");
				logger.debug(null, "Update Entries :" + updateString.length);
				for (String wrstkey : updateString)
				{
					String[] wrstPortionsString = wrstkey.split(",");
					if (wrstPortionsString.length == 6)
					{
						dbManager = SQLiteDBManager.getInstance(this, tableName);
					}
				}
				// Counts every line, including lines without exactly six comma fields; for example
				// "1,2,3,4,5,6\nx" gives 2.
				size = updateString.length;
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
		finally
		{
			if (dbManager != null)
				dbManager.close();
		}
		return size;
	}

	/**
	 * Reads lastUpdatedTimestamp from the app-private file "<tableName>.properties". Returns 0
	 * when the file does not exist and -1 when reading or parsing fails, including when the key is
	 * missing, since parseLong throws on null.
	 */
	public long getLastUpdatedTimestamp(Context context, String tableName)
	{
		long timestamp = 0;
		FileInputStream fis = null;
		File rfidPropertiesFile = null;
		try
		{
			logger = FCSLogger.getInstance();
			String rfidPropertiesFileName = tableName + ".properties";
			logger.debug("RFID Properties file: ", rfidPropertiesFileName);
			rfidPropertiesFile = context.getFileStreamPath(rfidPropertiesFileName);
			if (rfidPropertiesFile.exists())
			{
				fis = new FileInputStream(rfidPropertiesFile);
				Properties props = new Properties();
				props.load(fis);
				timestamp = Long.parseLong(props
				      .getProperty("lastUpdatedTimestamp"));
			}
		}
		catch (Exception e)
		{
			timestamp = -1;
			logger.exception(null, e);
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					logger.exception(null, e);
				}
			}
		}
		return timestamp;
	}

	/**
	 * Overwrites the whole file with just this key; the value is epoch milliseconds as a string,
	 * as written by updateRFIDTagList.
	 */
	public void setLastUpdatedTimestamp(Context context, String tableName, String timestamp)
	{
		FileOutputStream fos = null;
		File rfidPropertiesFile = null;
		try
		{
			logger.method_entry_trace();
			String rfidPropertiesFileName = tableName + ".properties";
			logger.debug("RFID Properties file: ", rfidPropertiesFileName);
			rfidPropertiesFile = context.getFileStreamPath(rfidPropertiesFileName);
			Properties props = new Properties();
			props.setProperty("lastUpdatedTimestamp", timestamp);
			fos = new FileOutputStream(rfidPropertiesFile);
			props.store(fos, null);
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					logger.exception(null, e);
				}
			}
		}
	}
}
