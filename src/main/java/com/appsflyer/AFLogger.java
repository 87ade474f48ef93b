/*
 * Sends library messages to Android's log under one shared tag: errors with their throwable, debug
 * as plain text.
 */
package com.appsflyer;

import android.util.Log;

public final class AFLogger {

    private static final String TAG = "AFLogger";

    public static void afErrorLogForExcManagerOnly(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    public static void afRDLog(String message) {
        Log.d(TAG, message);
    }
}
