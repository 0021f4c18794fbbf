/*
 * Process-wide holder of the app's default SharedPreferences. init must run before setString, or
 * preferences is still null.
 */
package com.zallavel.sdkpay.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DataCache {
    private static final DataCache instance = new DataCache();
    private SharedPreferences preferences;

    public static DataCache getInstance() {
        return instance;
    }

    public void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setString(String key, String value) {
        // apply commits in memory at once and writes to disk in the background.
        preferences.edit().putString(key, value).apply();
    }
}
