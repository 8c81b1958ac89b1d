package com.garbevia.bestring.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.garbevia.bestring.datamodel.MagtekSwiper;
import com.garbevia.bestring.interfaces.MagtekSwiperHandlerListener;
import com.garbevia.bestring.utilities.FCSLogger;

/**
 * This task runs in the background and gathers the dat from the attached Magtek swiper.  
 * Then will return the data (card info) to the main thread
 *  
 * @see MagtekSwiperHandlerListener
 * @see MagtekSwiper
 *
 */
public class MagtekSwiperHandlerTask extends AsyncTask<String, Integer, Long> 
{
	private FCSLogger 						logger 		= null;	
	private Context 						context 	= null;
	private MagtekSwiper 						swiper 		= null;
	
	private MagtekSwiperHandlerListener 		listener 	= null;
	
	private String						track1 = null;
	private String						track2 = null;
	private String						track3 = null;
	
		
	/**
	 * Gather the data from the Magtek Swiper on another thread.
	 * 
	 * @param	Context		_context 	 The context in which this task is in 
	 */
	public MagtekSwiperHandlerTask(Context _context)
	{
		logger	= FCSLogger.getInstance();
		context	= _context;
		
		// Get the swiper.  Possible that the swiper isn't connected
		swiper	= MagtekSwiper.getInstance(_context); 
	}

	/**
	 * Get the actual Magtek swiper.
	 * 
	 * @return MagtekSwiper SWIPER 
	 */
	public MagtekSwiper getSwiper()
	{
		return swiper;
	}
	
	
	/**
	 * @see MagtekSwiperHandlerListener
	 * 
	 * @param MagtekSwiperHandlerListener mshListener 
	 */
	public void setListener(MagtekSwiperHandlerListener mshListener)
	{
		listener = mshListener;
	}
	
	
	/**
	 * Get the track data from the swiper if there is one.
	 */
	@Override
	protected Long doInBackground(String... strings) 
	{
		Long result = 0L;
		
		try
		{
			logger.method_entry_trace();
			
			// If there is a swiper then try to get the data
			if (null != swiper.getDevice())
			{
				// The track getters are called only after getDeviceData has run on this background
				// thread.
				swiper.getDeviceData();
				
				track1 = swiper.getTrack1();
				track2 = swiper.getTrack2();
				track3 = swiper.getTrack3();
			}
		}
		catch(Exception e)
		{
			// An exception leaves any track not yet read as null. The listener is still notified.
			logger.exception(null, e);
		}
		
		// Always 0. The card data travels through the track fields instead.
		return result;
	}

	
	/**
	 * Notify the listener that we're done.
	 * 
	 * @param Long result
	 */
    @Override
    protected void onPostExecute(Long result) 
    {
		try
		{
			logger.method_entry_trace();
			
			if (null != listener)
			{
				// Tell the listener that we're done and pass back the data.
				listener.receivedDataFromMagtekSwiper(track1, track2, track3);
			}
		}
		catch(Exception e)
		{
			logger.exception(null, e);
		}
    }
}
