/*
 * Turns a Volley error into a display message. The HTTP body is read as UTF-8; if it is JSON, the
 * first errors[].message is taken, and failing that the top-level message. A non-JSON body is
 * returned unchanged, and a null error or a missing or blank body yields an empty string.
 */
package com.garbevia.bestring.utils;

import android.util.Log;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorParser {
    private static final String TAG = "ErrorParser";

    public static String getErrorMessage(VolleyError volleyError) {
        if (volleyError == null) {
            return "";
        }

        String errorBody = null;

        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            try {
                // If decoding fails, errorBody stays null, and the check below returns an empty
                // string.
                errorBody = new String(volleyError.networkResponse.data, "UTF-8");
            } catch (Exception e) {}
        }

        if (errorBody == null || errorBody.trim().isEmpty()) {
            return "";
        }

        return parseErrorFromJson(errorBody);
    }

    private static String parseErrorFromJson(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            // Example: {"errors":[{"message":"Bad PIN"}],"message":"x"} returns Bad PIN. A blank
            // first error, or one that is not an object, falls through to the top-level message.
            if (jsonObject.has("errors") && !jsonObject.isNull("errors")) {
                JSONArray errors = jsonObject.optJSONArray("errors");
                if (errors != null && errors.length() > 0) {
                    Object firstError = errors.get(0);
                    if (firstError instanceof JSONObject) {
                        String message = ((JSONObject) firstError).optString("message", "");
                        if (!message.trim().isEmpty()) {
                            return message;
                        }
                    }
                }
            }

            String message = jsonObject.optString("message", "");
            if (!message.trim().isEmpty()) {
                return message;
            }

        } catch (Exception e) {
            Log.e(TAG, "Error parsing error from JSON: " + e.getMessage());
        }

        // Reached when the body is not JSON or has no non-blank message, so the raw body itself
        // becomes the message.
        return jsonString;
    }
}
