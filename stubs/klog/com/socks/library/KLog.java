/*
 * Stand-in for the KLog logging library, which no registry here serves: the two calls the app
 * makes, handed on to android.util.Log.
 */
package com.socks.library;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KLog {

    private static final String TAG = "KLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    /** Logs the text, pretty-printed when it parses as JSON. */
    public static void json(String json) {
        String text = json.trim();
        try {
            text = text.startsWith("[") ? new JSONArray(text).toString(4) : new JSONObject(text).toString(4);
        } catch (JSONException e) {
            text = json;
        }
        Log.d(TAG, text);
    }
}
