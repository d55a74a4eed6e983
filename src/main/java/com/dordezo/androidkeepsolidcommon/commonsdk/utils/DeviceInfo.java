/*
 * Reports device facts: make and model, Android ID, platform, OS release and UTC offset. Only
 * getAndroidId needs state, which is the application context the lazily created singleton keeps
 * from setContext. The other getters read Build and TimeZone directly.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.TimeZone;

/**
 * Device facts sent with every API request. setContext must run before getAndroidId.
 */
public class DeviceInfo {
    private static DeviceInfo instance;

    private Context context;

    private DeviceInfo() {
    }

    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    public void setContext(Context context) {
        // Keeps the application context, not the caller's, so the static singleton does not hold
        // an Activity alive.
        this.context = context.getApplicationContext();
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(getInstance().context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getPlatform() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The current offset of the default time zone from UTC, in seconds.
     */
    public static String getTimezoneOffset() {
        // getOffset is in milliseconds and includes any daylight saving in force now: UTC+2 gives
        // 7200000 / 1000 = "7200", and zones west of UTC give a negative value.
        return String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
    }
}
