/*
 * The two error overloads keep a Volley error, with details such as its network response, apart
 * from plain messages. Progress arrives only as display text.
 */
package com.garbevia.bestring.listeners;

import com.android.volley.VolleyError;

/**
 * Progress and outcome of NetworkUtils.refreshNetworkSSIDs. A failed request comes as the Volley
 * error; a reply the refresh cannot use comes as a message.
 */
public interface RefreshNetworkSSIDsListener
{
    void onRefreshNetworkSSIDsSuccess();

    void onRefreshNetworkSSIDsProgress(String message);

    void onRefreshNetworkSSIDsError(VolleyError volleyError);

    void onRefreshNetworkSSIDsError(String errorMessage);
}
