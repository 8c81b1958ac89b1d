/*
 * Static helpers that write debug and error messages under one tag to the Android log.
 */
package com.garbevia.tools.logger;

import android.util.Log;

/**
 * Debug and error logging of the device code, to the Android log.
 */
public final class Logger
{
    private static final String TAG = "FCSTools";

    private Logger()
    {
    }

    public static void debug(String message)
    {
        Log.d(TAG, message);
    }

    public static void error(Throwable throwable)
    {
        // String.valueOf turns a null message into the text null.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
