/*
 * Stand-in for the SafeDK ad-monitoring logger (com.safedk.android.utils), which can't be had here.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
