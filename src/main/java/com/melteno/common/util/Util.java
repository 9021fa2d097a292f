/*
 * Each getter rereads the manifest meta-data through PackageManager. A missing bundle or package
 * gives an empty Bundle, so every key then reads as absent and the getters return null or their
 * default.
 */
package com.melteno.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.melteno.common.AppContext;

/**
 * Reads the meta-data of the manifest's application element.
 */
public class Util {
    private static Bundle metaData() {
        Context context = AppContext.getContext();
        try {
            Bundle bundle = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return bundle != null ? bundle : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    /**
     * Null when the key is missing; a number or boolean value is given as its text.
     */
    public static String getMetaData(String key) {
        Object value = metaData().get(key);
        return value == null ? null : String.valueOf(value);
    }

    public static long getMetaDataLong(String key, long defaultValue) {
        Object value = metaData().get(key);
        if (value instanceof Number) {
            // A Number is truncated to long, so a float 2.9 gives 2.
            return ((Number) value).longValue();
        }
        try {
            // Other values are parsed as text, so "12" gives 12, while "abc" or "1.5" gives
            // defaultValue.
            return value == null ? defaultValue : Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getMetaDataBoolean(String key, boolean defaultValue) {
        Object value = metaData().get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Non-boolean values go through parseBoolean, so "TRUE" gives true but an integer 1 gives
        // false.
        return value == null ? defaultValue : Boolean.parseBoolean(String.valueOf(value));
    }
}
