/*
 * Binds one private SharedPreferences file to a lazily created singleton and offers a typed
 * get/save pair per key. JSON objects are stored as their string form and parsed back on read.
 * Writes use apply, so they reach disk in the background while reads in the same process see them
 * at once.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton over the SDK's own SharedPreferences file. initialize must run before any get or save.
 * Missing keys read as null, 0 or false.
 */
public class SdkPreferences {
    private static final String TAG = "SdkPreferences";
    private static final String PREFERENCES_NAME = "ks_sdk_preferences";

    private static SdkPreferences instance;

    private SharedPreferences preferences;

    private SdkPreferences() {
    }

    public static synchronized SdkPreferences getInstance() {
        if (instance == null) {
            instance = new SdkPreferences();
        }
        return instance;
    }

    public void initialize(Context context) {
        // Calling initialize again rebinds to the same named file through the application context.
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getStringPreference(String key) {
        return preferences.getString(key, null);
    }

    public void saveStringPreference(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getIntPreference(String key) {
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // instead of returning the default.
        return preferences.getInt(key, 0);
    }

    public void saveIntPreference(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBooleanPreference(String key) {
        return preferences.getBoolean(key, false);
    }

    public void saveBooleanPreference(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public JSONObject getJsonPreference(String key) throws JSONException {
        String value = preferences.getString(key, null);
        if (value == null) {
            return null;
        }
        // A stored string that is not a JSON object makes this constructor throw JSONException to
        // the caller.
        return new JSONObject(value);
    }

    public void saveJsonPreference(String key, JSONObject value) {
        // value must be non-null, since toString is called on it.
        preferences.edit().putString(key, value.toString()).apply();
    }

    public void clearPreference(String key) {
        preferences.edit().remove(key).apply();
    }
}
