/*
 * Hands out order sequence numbers that survive restarts. The last number is kept in private
 * SharedPreferences. getInstance creates one shared object, bound to the application context of
 * whichever caller comes first. nextCount reads, increments, wraps and commits under the object's
 * lock, so concurrent callers in this process get distinct numbers until the count wraps.
 */
package com.garbevia.bestring.transaction;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbevia.bestring.utilities.FCSLogger;

/**
 * Device-wide running count of transactions, kept in the app preferences so that order IDs go on
 * from where they were after a restart. GeneralUtilities.getOrderID takes one count per order.
 */
public class TransactionCounter
{
	private static final String PREFERENCE_FILE_KEY = "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY";
	private static final String COUNTER_KEY = "com.garbevia.bestring.pref.TRANSACTION_COUNTER";

	/**
	 * After this count the numbering starts again at 1, keeping order IDs six digits long.
	 */
	private static final long MAX_COUNT = 999999L;

	private static TransactionCounter instance = null;

	private FCSLogger logger = null;
	private SharedPreferences preferences = null;

	private TransactionCounter(Context context)
	{
		logger = FCSLogger.getInstance();
		// The application context is kept rather than the caller's, so the singleton does not hold
		// on to an Activity.
		preferences = context.getApplicationContext().getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
	}

	public static synchronized TransactionCounter getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new TransactionCounter(context);
		}
		return instance;
	}

	/**
	 * Advances the stored count and returns the new value, 1 for the first transaction. The new
	 * count is committed before it is returned, so two orders never share it.
	 */
	public synchronized long nextCount()
	{
		// A missing key reads as 0, so the first count is 1; a stored 999999 gives 1000000, which
		// exceeds MAX_COUNT and wraps to 1.
		long next = preferences.getLong(COUNTER_KEY, 0L) + 1;
		if (next > MAX_COUNT)
		{
			next = 1;
		}
		// commit writes synchronously and reports failure; a failed save is only logged, and the
		// count is still returned.
		if (!preferences.edit().putLong(COUNTER_KEY, next).commit())
		{
			logger.error(null, "Transaction counter " + next + " could not be saved.");
		}
		return next;
	}
}
