package com.priterex.essentialkit.utilities;

import android.util.Log;

/**
 * The Essential Kit plug-ins' log, under one tag.
 */
public class Logger {

    private static final String TAG = "EssentialKit";

    public static void debug(String message) {
        // String.valueOf logs a null message as "null" instead of passing null to Log.
        Log.d(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
