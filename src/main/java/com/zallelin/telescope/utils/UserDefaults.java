/*
 * Static typed getters and setters over a single private SharedPreferences file named
 * "UserDefaults". A getter returns the given default while its key is absent. A setter commits
 * with apply, which updates memory at once and writes to disk in the background.
 */
package com.zallelin.telescope.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class UserDefaults {

    private static SharedPreferences prefs(Context context) {
        // Android caches a preferences object per name, so each call reaches the same data.
        return context.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
    }

    public static float getFloat(Context context, String key, float defValue) {
        return prefs(context).getFloat(key, defValue);
    }

    public static void putFloat(Context context, String key, float value) {
        // apply makes the value visible to the getters immediately, before the disk write
        // finishes.
        prefs(context).edit().putFloat(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
