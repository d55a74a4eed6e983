package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

import android.util.Log;

/**
 * Static logging front for the SDK. Every call goes to android.util.Log with the caller's tag.
 */
public class Logger {

    private Logger() {
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
