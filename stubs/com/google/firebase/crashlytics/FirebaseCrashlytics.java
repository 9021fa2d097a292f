/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), whose AAR needs many more
 * AARs and a Firebase project. The user id, custom keys, the last 100 log lines and the recorded
 * exceptions are kept in memory (readable by tests) and logged.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final int MAX_LOGS = 100;
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private String userId;
    private final Map<String, String> customKeys = new HashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();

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
        if (logs.size() == MAX_LOGS) {
            logs.remove(0);
        }
        logs.add(message);
        Log.i(TAG, "log " + message);
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
        Log.w(TAG, "recordException", throwable);
    }

    /**
     * Test read-back.
     */
    public synchronized String getUserId() {
        return userId;
    }

    /**
     * Test read-back: null when the key was never set.
     */
    public synchronized String getCustomKey(String key) {
        return customKeys.get(key);
    }

    /**
     * Test read-back: the last log lines, oldest first.
     */
    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    /**
     * Test read-back: the recorded exceptions, oldest first.
     */
    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(exceptions);
    }
}
