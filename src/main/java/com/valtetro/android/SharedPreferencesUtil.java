/*
 * Static wrappers that read and write single typed values in the default SharedPreferences of the
 * given context. Each put opens its own editor and calls apply, so later gets see the value at
 * once while the disk write happens in the background. Each get returns the caller's default when
 * the key is absent.
 */
package com.valtetro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Static get/put of values in the app's default shared preferences (the file User uses). */
public class SharedPreferencesUtil {

    private static SharedPreferences getPreferences(Context context) {
        // Any Context of the app gives the same default file.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putSharedPreferencesString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getSharedPreferencesString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void putSharedPreferencesInt(Context context, String key, int value) {
        // Writing an int under a key that held another type replaces it; reading a key stored
        // under another type throws ClassCastException rather than returning the default.
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static int getSharedPreferencesInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void putSharedPreferencesLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static long getSharedPreferencesLong(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public static void putSharedPreferencesBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getSharedPreferencesBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }
}
