/*
 * Static wrapper over SharedPreferences. Every call looks up the preferences file through
 * AppContext, so AppContext must already hold a context before the first get or set.
 */
package com.melteno.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value storage in one preferences file of the current application.
 */
public class UserPrefs {
    private static final String NAME = "melteno_user_prefs";

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int getIntegerForKey(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void setIntegerForKey(String key, int value) {
        // apply makes the value visible to the next get at once and writes it to disk in the
        // background; the other two setters work the same way.
        prefs().edit().putInt(key, value).apply();
    }

    public static String getStringForKey(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void setStringForKey(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolForKey(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void setBoolForKey(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
