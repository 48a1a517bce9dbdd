/*
 * Logging helpers that send every message to android.util.Log under the shared tag, at info,
 * debug, error or warning level.
 */
package com.prilemex.aiairclient.utils;

import android.util.Log;

/**
 * android.util.Log under one tag.
 */
public class AppLog {

    private static final String TAG = "AiAirClient";

    public static void LOG_I(String msg) {
        Log.i(TAG, msg);
    }

    public static void LOG_D(String msg) {
        Log.d(TAG, msg);
    }

    public static void LOG_E(String msg) {
        Log.e(TAG, msg);
    }

    public static void LOG_W(String msg) {
        Log.w(TAG, msg);
    }
}
