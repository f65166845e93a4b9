/*
 * Writes the content API's warnings to the Android log under one tag.
 */
package com.garrotor.capi;

import android.util.Log;

/**
 * The content API's log.
 */
class Logger {
    private static final String TAG = "CAPI";

    static void logWarning(String message) {
        Log.w(TAG, message);
    }
}
