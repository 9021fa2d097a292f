/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics), which needs a Firebase project.
 * User properties are kept in memory (readable by tests) and logged; a null value clears one.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final Map<String, String> userProperties = new HashMap<>();

    /**
     * The context is ignored here. Firebase uses it to reach the app's Firebase setup.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    /**
     * Test read-back: null when the property is not set.
     */
    public synchronized String getUserProperty(String name) {
        return userProperties.get(name);
    }
}
