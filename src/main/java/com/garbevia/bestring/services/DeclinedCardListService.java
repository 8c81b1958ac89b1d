/*
 * Bound rather than started: clients reach it through the IDeclinedCardList stub returned by
 * onBind. A runnable on the main looper creates a DownloadDeclinedCardList task and reposts
 * itself, so the loop lasts until onDestroy removes it. The stub's setClientProductsFilename
 * empties the shared DeclinedCardList singleton and brings the next download forward, while
 * isEPDDeclined parses the payment data XML and asks it whether its card was declined.
 */
package com.garbevia.bestring.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.garbevia.bestring.asynctask.DownloadDeclinedCardList;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeclinedCardList;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;

/**
 * Keeps the declined card list of the client's event current: it is downloaded from the
 * declinedCardURL of appconfig soon after the service starts and then every two minutes, and
 * refilled at once when another client products file is named. The payment screens ask it whether
 * a card is on the list.
 */
public class DeclinedCardListService extends Service
{
	/**
	 * Wait after creation before the first download.
	 */
	private static final long FIRST_DOWNLOAD_DELAY = 3000L;
	private static final long DOWNLOAD_INTERVAL = 120000L;

	private FCSLogger logger = null;
	private String clientProductsFilename = null;

	// AsyncTasks are started from the main thread, so downloads are scheduled on its looper.
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable downloader = new Runnable()
	{
		public void run()
		{
			try
			{
				// The list is kept per event table, which is known once the client's products are loaded.
				if (ClientProducts.getInstance().getTableName() != null)
				{
					// Without a table name no task is created, but the runnable still reposts
					// itself below.
					new DownloadDeclinedCardList(DeclinedCardListService.this).execute();
				}
			}
			catch (Exception e)
			{
				// A failure to start the task is logged and the loop goes on.
				logger.exception(null, e);
			}
			// Reposted after every run, whatever happened above, keeping a two-minute cycle.
			handler.postDelayed(this, DOWNLOAD_INTERVAL);
		}
	};

	private final IDeclinedCardList.Stub mBinder = new IDeclinedCardList.Stub()
	{
		@Override
		public void setClientProductsFilename(String filename)
		{
			logger.method_entry_trace();
			// A null or unchanged name is ignored, so a caller passing the same file again does
			// not clear the list.
			if (filename != null && !filename.equals(clientProductsFilename))
			{
				// Cards declined at another client's event do not apply to this one.
				clientProductsFilename = filename;
				DeclinedCardList.getInstance().emptyDeclinedCardList();
				// Removing before posting leaves a single pending run, which starts now and
				// restarts the two-minute cycle when it reposts itself.
				handler.removeCallbacks(downloader);
				handler.post(downloader);
			}
		}

		@Override
		public boolean isEPDDeclined(String epdXML)
		{
			// Each call parses the XML afresh; the verdict comes from
			// EncryptedPaymentData.hasCardBeenDeclined.
			EncryptedPaymentData epd = new EncryptedPaymentData();
			epd.parseFromXMLString(epdXML);
			return epd.hasCardBeenDeclined();
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before the logger is fetched and before any download can run.
		GeneralUtilities.setContext(this);
		logger = FCSLogger.getInstance();
		logger.method_entry_trace();
		handler.postDelayed(downloader, FIRST_DOWNLOAD_DELAY);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public void onDestroy()
	{
		handler.removeCallbacks(downloader);
		super.onDestroy();
	}
}
