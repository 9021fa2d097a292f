/*
 * Passes info and warning messages straight to Android's Log under the caller's tag.
 */
package com.melteno.common;

import android.util.Log;

public class DGLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
