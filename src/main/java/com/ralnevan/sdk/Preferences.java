/*
 * Typed wrappers over a single private SharedPreferences file, which SdkData extends to store its
 * SDK state. Each getter returns the caller's default when the key is absent. Each setter and
 * remove opens a fresh editor and commits synchronously, so the value is written by the time the
 * call returns.
 */
package com.ralnevan.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private static final String PREFS_NAME = "RALNEVAN_SDK_DATA";

    /**
     * Reading a key that was stored under a different type makes SharedPreferences throw
     * ClassCastException.
     */
    public static boolean getBoolean(Context con, String key, boolean defaultValue) {
        return getSharedPref(con).getBoolean(key, defaultValue);
    }

    private static SharedPreferences.Editor getEditor(Context con) {
        return getSharedPref(con).edit();
    }

    public static int getInt(Context con, String key, int defaultValue) {
        return getSharedPref(con).getInt(key, defaultValue);
    }

    public static long getLong(Context con, String key, long defaultValue) {
        return getSharedPref(con).getLong(key, defaultValue);
    }

    private static SharedPreferences getSharedPref(Context con) {
        // MODE_PRIVATE limits the file to the calling app, and every accessor goes through here,
        // so all keys share one namespace.
        return con.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context con, String key, String defaultValue) {
        return getSharedPref(con).getString(key, defaultValue);
    }

    public static void remove(Context con, String key) {
        // commit blocks until the removal is written, and its boolean result is not checked.
        getEditor(con).remove(key).commit();

    }

    public static void setBoolean(Context con, String key, boolean value) {
        getEditor(con).putBoolean(key, value).commit();
    }

    public static void setFloat(Context con, String key, float value) {
        getEditor(con).putFloat(key, value).commit();
    }

    public static void setInt(Context con, String key, int value) {
        getEditor(con).putInt(key, value).commit();
    }

    public static void setLong(Context con, String key, long value) {
        getEditor(con).putLong(key, value).commit();
    }

    public static void setString(Context con, String key, String value) {
        getEditor(con).putString(key, value).commit();
    }

    public float getFloat(Context con, String key, float defaultValue) {
        return getSharedPref(con).getFloat(key, defaultValue);
    }

}
