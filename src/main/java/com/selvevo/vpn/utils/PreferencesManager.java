package com.selvevo.vpn.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the login and password of the signed-in user in the app's SharedPreferences, so a later
 * start can sign in again without asking. init must run (the Application class does it) before
 * any other call.
 */
public class PreferencesManager {

    private static final String PREFERENCES_NAME = "vpn_preferences";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_PASSWORD = "password";

    private static PreferencesManager mInstance;
    private SharedPreferences preferences;

    private PreferencesManager() {
    }

    public static synchronized PreferencesManager getInstance() {
        if (mInstance == null) {
            mInstance = new PreferencesManager();
        }
        return mInstance;
    }

    public void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void storeCredentials(String login, String password) {
        preferences.edit()
                .putString(KEY_LOGIN, login)
                .putString(KEY_PASSWORD, password)
                .apply();
    }

    public void clearCredentials() {
        preferences.edit()
                .remove(KEY_LOGIN)
                .remove(KEY_PASSWORD)
                .apply();
    }

    public String getStoredLogin() {
        return preferences.getString(KEY_LOGIN, null);
    }

    public String getStoredPassword() {
        return preferences.getString(KEY_PASSWORD, null);
    }
}
