/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), whose AAR needs many more
 * AARs and a Firebase project. The user id and custom keys are kept in memory; every call is
 * logged.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private String userId;
    private final Map<String, String> customKeys = new HashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "setUserId " + id);
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        Log.i(TAG, "setCustomKey " + key + "=" + value);
    }

    public synchronized void log(String message) {
        Log.i(TAG, "log " + message);
    }

    /**
     * Only logged here. Crashlytics records the throwable as a non-fatal event for its crash
     * reports.
     */
    public synchronized void recordException(Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
    }
}
