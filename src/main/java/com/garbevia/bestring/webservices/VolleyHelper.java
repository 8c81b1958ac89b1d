/*
 * Keeps the app-wide Volley queue and the application context in static fields. init must run
 * before either add method, because both use the queue without a null check. A later init call
 * replaces the context but keeps the first queue. The two add methods differ only in the retry
 * count, and each overwrites any policy the request already had.
 */
package com.garbevia.bestring.webservices;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the application context and the one Volley request queue of the app. Started from
 * BestRingApp.onCreate.
 */
public class VolleyHelper {
    public static final int TIMEOUT_MS = 30000;
    private static final int MAX_RETRIES = 2;

    private static Context context;
    private static RequestQueue requestQueue;

    public static synchronized void init(Context appContext) {
        // Stores the application context rather than the context passed in, so no activity is held
        // by a static field.
        context = appContext.getApplicationContext();
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Queues a request that is retried on timeouts and server errors.
     */
    public static void addRequest(Request<?> request) {
        // With the default backoff multiplier of 1 each retry doubles the timeout, so a slow call
        // may wait 30 s, then 60 s, then 120 s.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Queues a request that is sent once, for calls that must not be repeated (payments, HEAD
     * checks).
     */
    public static void addSingleTryRequest(Request<?> request) {
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }
}
