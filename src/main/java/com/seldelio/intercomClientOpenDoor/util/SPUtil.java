/*
 * Saves and reads int and string values in the app's default shared preferences under caller-given
 * keys.
 */
package com.seldelio.intercomClientOpenDoor.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Values kept in the app's default preferences, read back as 0 or null when never saved.
 */
public class SPUtil {

    public static void save(Context context, String key, int value) {
        // commit writes synchronously and blocks until the value is stored, unlike apply.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }

    public static void save(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key) {
        // A key saved as a string makes getInt throw ClassCastException.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }

    public static String getString(Context context, String key) {
        // Null when absent, so callers must check before use.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }
}
