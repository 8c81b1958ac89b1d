/*
 * Polls a card swiper on a background thread and pushes the swiped text to every registered Binder
 * client. onCreate gets the MagtekSwiper instance, creates a one-thread scheduler and starts the
 * poll. Clients add and remove themselves through the Binder's register and unregister calls. Each
 * poll reads the three tracks, joins the non-null ones in order and broadcasts the result.
 */
package com.garbevia.bestring.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.garbevia.bestring.datamodel.MagtekSwiper;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SwiperHandlerService extends Service
{
	private FCSLogger logger = null;
	private MagtekSwiper mtSwiper = null;
	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture<?> processorHandle = null;

	private final RemoteCallbackList<ISwiperServiceCallback> mCallbacks = new RemoteCallbackList<ISwiperServiceCallback>();

	private final ISwiperService.Stub mBinder = new ISwiperService.Stub()
	{
		@Override
		public void registerCallback(ISwiperServiceCallback cb)
		{
			if (cb != null)
				mCallbacks.register(cb);
		}

		@Override
		public void unregisterCallback(ISwiperServiceCallback cb)
		{
			if (cb != null)
				mCallbacks.unregister(cb);
		}

	};

	@Override
	public IBinder onBind(Intent intent)
	{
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
			mtSwiper = MagtekSwiper.getInstance(this);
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
		Runnable fcsProcessor = new Runnable()
		{
			public void run()
			{
				try
				{
					// Skips the whole poll while no device is attached, so nothing is sent.
					if (mtSwiper.getDevice() != null)
					{
						// Query the swiper for its device data
						mtSwiper.getDeviceData();
						String track1 = mtSwiper.getTrack1();
						String track2 = mtSwiper.getTrack2();
						String track3 = mtSwiper.getTrack3();
						String swipedData = null;
						if (track1 != null)
						{
							swipedData = track1;
						}
						if (track2 != null)
						{
							// Tracks are joined with no separator; for example, track1 null,
							// track2 "AB" and track3 "CD" give "ABCD", and three null tracks leave
							// swipedData null.
							swipedData = (swipedData == null) ? track2 : swipedData + track2;
						}
						if (track3 != null)
						{
							swipedData = (swipedData == null) ? track3 : swipedData + track3;
						}
						if (mCallbacks != null)
						{
							// Broadcast to all clients the new value.
							final int N = mCallbacks.beginBroadcast();
							// Callbacks run only when at least one track was read; the snapshot
							// from beginBroadcast is released by finishBroadcast, which must run
							// before the next poll starts a broadcast.
							for (int i = 0; i < N; i++)
							{
								try
								{
									if (swipedData != null)
									{
										mCallbacks.getBroadcastItem(i).swipedData(swipedData);
									}
								}
								catch (RemoteException e)
								{
									// The RemoteCallbackList will take care of
									// removing
									// the dead object for us.
								}
							}
							// Broadcast finished
							mCallbacks.finishBroadcast();
						}
					}
				}
				catch (Exception e)
				{
					logger.exception(null, e);
				}
			}
		};
		// Polls every 750 ms, counted from the end of the previous poll, with the first poll after
		// 750 ms; one thread means polls never overlap.
		processorHandle = scheduler.scheduleWithFixedDelay(fcsProcessor,
		      750L,
		      750L, TimeUnit.MILLISECONDS);
	}
}
