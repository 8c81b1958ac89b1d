/*
 * Static helpers that rest on one shared application context, set through setContext.
 * developmentMode and festivalMode read appconfig values through ConfigurationManager and cache
 * them. getTransactionHandlerURL combines the two modes to choose the server address, and isOnline
 * probes that address to report network status, reusing the answer for ten seconds. The other
 * helpers do not touch this shared state. setContext clears the cached modes and the probe time,
 * so the next calls read the configuration and probe again.
 */
package com.garbevia.bestring.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.garbevia.bestring.transaction.TransactionCounter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the older screens, services and tasks. setContext must be called before
 * the mode, network and URL lookups, which need the application's configuration.
 */
public class GeneralUtilities {

	private static final String LOG_TAG = "BestRing";

	/**
	 * Same bit values as ConnectivityCheckTask: a network is up (1), the transaction server
	 * answered (2), both (3).
	 */
	private static final int NO_NETWORK = 0;
	/**
	 * Status values are combined with OR, so these must stay 1 and 2 for 3 to mean both.
	 */
	private static final int WIFI_GOOD = 1;
	private static final int INTERNET_GOOD = 2;

	/**
	 * The server probe result is reused for this long, because services and tasks ask for the
	 * network status on every pass.
	 */
	private static final long NETWORK_STATUS_MAX_AGE = 10000L;
	/**
	 * Milliseconds, applied to both connect and read, so a probe can wait up to about two seconds
	 * for each.
	 */
	private static final int PROBE_TIMEOUT = 2000;

	/**
	 * Accepts dot-separated local parts of the allowed characters, an @, dot-separated host labels
	 * that neither start nor end with a dash, and a final label of at least two letters; two dots
	 * in a row or a one-letter final label fail.
	 */
	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
			+ "@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Set only by setContext; while it is null, getNetworkStatus reports no network and
	 * readModeProperty leaves the modes uncached.
	 */
	private static Context context = null;
	/**
	 * Cached mode values, where null means not yet read, so the next call reads the configuration
	 * again.
	 */
	private static Integer developmentMode = null;
	private static Integer festivalMode = null;
	/**
	 * Result and start time in milliseconds of the last probe; a time of 0 makes the next isOnline
	 * probe again.
	 */
	private static int lastNetworkStatus = NO_NETWORK;
	private static long lastNetworkCheck = 0L;

	private GeneralUtilities() {
	}

	/**
	 * Keeps the application context and forgets the modes read for an earlier one.
	 */
	public static synchronized void setContext(Context newContext) {
		// A null context is ignored, and the earlier one stays in place.
		if (newContext != null) {
			Context appContext = newContext.getApplicationContext();
			// Falls back to the given context when it has no application context.
			context = (appContext != null) ? appContext : newContext;
			developmentMode = null;
			festivalMode = null;
			lastNetworkCheck = 0L;
		}
	}

	public static String getLogTag() {
		return LOG_TAG;
	}

	/**
	 * 0 is production, 1 development (DEVMODE URLs, full logging) and 2 test (TESTMODE URLs). Read
	 * from the appconfig property developmentMode; a missing or unreadable value is production.
	 */
	public static synchronized int developmentMode() {
		// Only a value actually read is cached; when readModeProperty returns null, 0 is returned
		// now and the lookup is tried again on the next call.
		if (developmentMode == null) {
			Integer mode = readModeProperty("developmentMode");
			if (mode == null)
				return 0;
			developmentMode = mode;
		}
		return developmentMode;
	}

	/**
	 * 1 when the appconfig property festivalMode says so (FESTIVAL URLs and wallpaper), else 0.
	 */
	public static synchronized int festivalMode() {
		if (festivalMode == null) {
			Integer mode = readModeProperty("festivalMode");
			if (mode == null)
				return 0;
			festivalMode = mode;
		}
		return festivalMode;
	}

	/**
	 * Null while no configuration can be read, so the mode is looked up again later.
	 */
	private static Integer readModeProperty(String key) {
		Integer mode = null;
		try {
			String value = getConfigProperty(key);
			if (value != null) {
				// The value is trimmed, so " 1 " gives 1; text that is not an integer makes the
				// catch below return 0, and that 0 is cached.
				mode = Integer.valueOf(value.trim());
			} else if (context != null) {
				// With a context present but no such property, the mode is production, and that
				// result gets cached.
				mode = 0;
			}
		} catch (NumberFormatException e) {
			mode = 0;
		}
		return mode;
	}

	private static String getConfigProperty(String key) {
		ConfigurationManager cm = ConfigurationManager.getInstance();
		String value = cm.getProperty(key);
		// A null value may mean ConfigurationManager has no context yet, so it is given the stored
		// one and asked once more.
		if (value == null && context != null) {
			cm.setContext(context);
			value = cm.getProperty(key);
		}
		return value;
	}

	/**
	 * The transaction handler URL for the current festival and development modes, or null when
	 * the configuration has none.
	 */
	public static URL getTransactionHandlerURL() {
		URL url = null;
		try {
			String address = getConfigProperty("transactionHandlerURL");
			// Later checks override earlier ones, so a development or test address wins over
			// festival and festival wins over the plain one; for example festivalMode 1 with
			// developmentMode 2 selects transactionHandlerURL-TESTMODE, and if that key is missing
			// no URL is returned.
			if (festivalMode() == 1)
				address = getConfigProperty("transactionHandlerURL-FESTIVAL");
			if (developmentMode() == 1)
				address = getConfigProperty("transactionHandlerURL-DEVMODE");
			else if (developmentMode() == 2)
				address = getConfigProperty("transactionHandlerURL-TESTMODE");
			if (address != null)
				url = new URL(address);
		} catch (Exception e) {
			FCSLogger.getInstance().exception(null, e);
		}
		return url;
	}

	/**
	 * Network status for the context given to setContext, see isOnline.
	 */
	public static int getNetworkStatus() {
		Context ctx = context;
		// Without setContext no probe is made.
		if (ctx == null)
			return NO_NETWORK;
		return isOnline(ctx);
	}

	/**
	 * 0 when no network is connected, 1 when one is but the transaction server did not answer,
	 * 3 when the server answered. It probes the server over the network, so it must not be
	 * called on the UI thread; a recent answer is reused.
	 */
	public static int isOnline(Context ctx) {
		int status = NO_NETWORK;
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = (cm != null) ? cm.getActiveNetworkInfo() : null;
			// Only a connected or connecting network leads to a probe; otherwise 0 is returned and
			// the cache is left untouched.
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				status = WIFI_GOOD;
				long now = System.currentTimeMillis();
				synchronized (GeneralUtilities.class) {
					// A probe less than ten seconds old is reused; for example, a call 5000 ms
					// after the last probe returns the stored 1 or 3 without network traffic.
					if (now - lastNetworkCheck < NETWORK_STATUS_MAX_AGE)
						return lastNetworkStatus;
				}
				// Runs outside the lock, so other threads are not held for the length of the
				// probe.
				if (transactionServerAnswers())
					status |= INTERNET_GOOD;
				synchronized (GeneralUtilities.class) {
					lastNetworkStatus = status;
					// The stored time is when this probe started, so the ten seconds count from
					// before the request.
					lastNetworkCheck = now;
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing connectivity service, is logged, and the status
			// found so far is returned.
			FCSLogger.getInstance().exception(null, e);
		}
		return status;
	}

	/**
	 * Any HTTP reply to a HEAD request on the transaction handler URL counts as reachable.
	 */
	private static boolean transactionServerAnswers() {
		boolean answered = false;
		HttpURLConnection conn = null;
		try {
			URL url = getTransactionHandlerURL();
			if (url != null) {
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(PROBE_TIMEOUT);
				conn.setReadTimeout(PROBE_TIMEOUT);
				conn.setRequestMethod("HEAD");
				conn.setUseCaches(false);
				// getResponseCode blocks until the server replies or a timeout throws; any status,
				// even 404 or 500, counts because the server answered, while -1 for a reply that
				// is not valid HTTP does not.
				answered = conn.getResponseCode() > 0;
			}
		} catch (Exception e) {
			// Timeouts and refused connections end up here and mean not reachable; they are logged
			// at debug level only.
			FCSLogger.getInstance().debug(null, "Transaction server not reachable: " + e.getMessage());
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return answered;
	}

	/**
	 * Battery charge in percent (0 to 100), or -1 when the battery state cannot be read.
	 */
	public static double getBatteryLevel(Context ctx) {
		double level = -1;
		try {
			// ACTION_BATTERY_CHANGED is sticky, so registering a null receiver returns the last
			// broadcast at once and keeps no registration.
			Intent battery = ctx.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (battery != null) {
				int raw = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// Both extras must be present and the scale positive; for example, level 45 on
				// scale 50 gives 90.0.
				if (raw >= 0 && scale > 0)
					level = (raw * 100.0) / scale;
			}
		} catch (Exception e) {
			FCSLogger.getInstance().exception(null, e);
		}
		return level;
	}

	/**
	 * The next order ID for the clerk: the clerk ID, a dash and the device's running transaction
	 * count in six digits, e.g. "1234-000042". Each call uses up one count.
	 */
	public static String getOrderID(String clerkID, TransactionCounter counter) {
		// %06d pads to at least six digits, and counts never exceed 999999, so the suffix is
		// always six digits long; a null clerkID is formatted as "null".
		long count = counter.nextCount();
		return String.format(Locale.US, "%s-%06d", clerkID, count);
	}

	/**
	 * Largest text size in sp, from maxSize down to minSize in steps of 0.5, at which the text fits
	 * in one line of width pixels. minSize when nothing larger fits.
	 */
	public static float getFittingTextSize(Context ctx, String text, float width, float minSize, float maxSize) {
		float size = minSize;
		try {
			// Null text returns maxSize without any measuring.
			if (text == null)
				return maxSize;
			float scaledDensity = ctx.getResources().getDisplayMetrics().scaledDensity;
			// Guards against a zero density, so sizes are still compared in raw pixels.
			if (scaledDensity <= 0)
				scaledDensity = 1;
			Paint paint = new Paint();
			// Tries sizes from largest to smallest and stops at the first that fits; for example,
			// maxSize 20 and minSize 18 tries 20, 19.5, 19, 18.5 and 18, and when minSize exceeds
			// maxSize the loop never runs and minSize is returned.
			for (float candidate = maxSize; candidate >= minSize; candidate -= 0.5f) {
				// sp are turned into pixels with scaledDensity, so the measurement is compared
				// with a width in pixels.
				paint.setTextSize(candidate * scaledDensity);
				if (paint.measureText(text) <= width) {
					size = candidate;
					break;
				}
			}
		} catch (Exception e) {
			FCSLogger.getInstance().exception(null, e);
		}
		return size;
	}

	public static void showOKAlert(Context ctx, String message, String title) {
		try {
			// Must run on the UI thread with a context that can show a dialog, such as an
			// Activity; failures, such as a context that cannot show one, are logged instead of
			// thrown.
			new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
		} catch (Exception e) {
			FCSLogger.getInstance().exception(null, e);
		}
	}

	public static boolean isValidEmailAddress(String address) {
		// Surrounding white space is trimmed before matching, and null is invalid.
		return address != null && EMAIL_PATTERN.matcher(address.trim()).matches();
	}

	/**
	 * Replaces every occurrence of search, taken literally, e.g. ("Table 4", " ", "_") gives
	 * "Table_4". A null or empty search returns the subject unchanged.
	 */
	public static String str_replace(String subject, String search, String replace) {
		if (subject == null || search == null || search.length() == 0)
			return subject;
		// A null replacement removes the matches.
		return subject.replace(search, replace == null ? "" : replace);
	}

	/**
	 * Counts exact char matches; a null string gives 0.
	 */
	public static int CharCount(char c, String s) {
		int count = 0;
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == c)
					count++;
			}
		}
		return count;
	}

	/**
	 * Two upper-case hex digits per byte, so the text is safe in XML values and form fields.
	 * stringToByteArray reads it back. A null array gives null.
	 */
	public static String byteArrayToString(byte[] bytes) {
		if (bytes == null)
			return null;
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The shift carries the sign bits and the mask drops them; for example, byte -1 gives
			// digit 15 twice, so "FF".
			chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
			chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * Reads the hex text byteArrayToString writes, in either case and ignoring white space. A null
	 * string gives null; an odd digit count or a non-hex character throws IllegalArgumentException.
	 */
	public static byte[] stringToByteArray(String hex) {
		if (hex == null)
			return null;
		// White space between digit pairs, as in "0A 1B", is removed first.
		String digits = hex.replaceAll("\\s+", "");
		if (digits.length() % 2 != 0)
			throw new IllegalArgumentException("Odd number of hex digits: " + digits.length());
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Character.digit accepts either case and returns -1 for anything else, which is
			// rejected below.
			int high = Character.digit(digits.charAt(2 * i), 16);
			int low = Character.digit(digits.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0)
				throw new IllegalArgumentException("Not a hex digit at " + (2 * i));
			// For example, "7f" gives high 7 and low 15, so 127; "FF" gives 255, which is stored
			// as -1 in a byte.
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}
