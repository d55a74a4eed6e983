/*
 * Loads the native library once, when the class is first initialized, and exposes a native
 * HMAC-SHA1 routine that takes a key and a message and returns a string.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils.jni;

public class VPNUUtils {
    private static final String TAG = "VPNUUtils";

    static {
        System.loadLibrary("vpnu-utils");
    }

    public static native String getHMACSHA1String(String key, String message);
}
