/*
 * Any of the three tracks may be null, so check each one separately.
 */
package com.garbevia.bestring.interfaces;

/**
 * Receives the tracks read by the card swiper; a track that was not read is null.
 */
public interface MagtekSwiperHandlerListener
{
	public void receivedDataFromMagtekSwiper( String track1, String track2, String track3 );
}
