/*
 * Stateless helpers. The day checks work on seconds, and the logging and UI helpers read their
 * flags from AppContext on each call.
 */
package com.melteno.engage.te.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.melteno.common.AppContext;

/**
 * Day arithmetic on UTC second timestamps, debug logging, and debug-build-only hints for the A/B
 * test module.
 */
public class CommonUtils {
    private static final String TAG = "TEABTest";
    /**
     * 86400 seconds.
     */
    private static final long DAY_SECONDS = 24 * 60 * 60;

    /**
     * UTC midnight of today, in seconds.
     */
    public static long getUtcTimestampAtDayPrecision() {
        long now = System.currentTimeMillis() / 1000;
        // Epoch seconds are counted from UTC midnight, so dropping the remainder gives the start
        // of today in UTC: 90000 becomes 86400.
        return now - now % DAY_SECONDS;
    }

    /**
     * True when timestamp is not after current and less than days days before it.
     */
    public static boolean isWithinDays(long current, long timestamp, int days) {
        long diff = current - timestamp;
        // days is widened to long before multiplying. With days 1, a diff of 86399 is true and
        // 86400 is false, and a timestamp in the future is false.
        return diff >= 0 && diff < days * DAY_SECONDS;
    }

    /**
     * True when timestamp is more than days days before current.
     */
    public static boolean isOlderThanDays(long current, long timestamp, int days) {
        // Strictly greater: with days 1, a diff of exactly 86400 is false here and also false in
        // isWithinDays.
        return current - timestamp > days * DAY_SECONDS;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static void debugLog(String msg) {
        if (AppContext.getInstance().isEnableLog()) {
            // A null msg is logged as the text "null".
            Log.d(TAG, String.valueOf(msg));
        }
    }

    /**
     * Debug builds only: an alert over the resumed activity, shown on the main thread; nothing
     * when no activity is resumed.
     */
    public static void showCommonDialog(String title, String message, String button) {
        // Checked on the calling thread before anything is posted.
        if (!AppContext.getInstance().isDebug()) {
            return;
        }
        AppContext.run(() -> {
            // Looked up when the task runs, not when the dialog was requested.
            Activity activity = AppContext.getInstance().getResumedActivity();
            if (activity == null) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(button, null)
                    .show();
        });
    }

    /**
     * Debug builds only: a short toast on the main thread.
     */
    public static void showToast(String msg) {
        if (!AppContext.getInstance().isDebug()) {
            return;
        }
        AppContext.run(() -> {
            Context context = AppContext.getContext();
            if (context == null) {
                return;
            }
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        });
    }
}
