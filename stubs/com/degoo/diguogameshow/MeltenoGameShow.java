/*
 * Stand-in for the cross-promotion SDK's entry point (com.degoo.diguogameshow.MeltenoGameShow),
 * which can't be had here. Each call is logged and what it is given is kept, readable by tests.
 */
package com.degoo.diguogameshow;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MeltenoGameShow {
    private static final String TAG = "MeltenoGameShow";

    private static boolean inited;
    private static final Map<String, String> pending = new HashMap<>();
    private static int cacheInterstitialCount;
    private static boolean interstitialEnable = true;

    public static synchronized void init(Activity activity) {
        inited = true;
        Log.i(TAG, "init " + activity.getClass().getSimpleName());
    }

    public static synchronized boolean isInited() {
        return inited;
    }

    public static synchronized void pending(String key, String value) {
        pending.put(key, value);
        Log.i(TAG, "pending " + key + "=" + value);
    }

    public static synchronized void cacheInterstitial() {
        cacheInterstitialCount++;
        Log.i(TAG, "cacheInterstitial");
    }

    public static synchronized void setInterstitialEnable(boolean enable) {
        interstitialEnable = enable;
        Log.i(TAG, "setInterstitialEnable " + enable);
    }

    /**
     * Test read-back: the last value given to pending for the key; null when none.
     */
    public static synchronized String getPending(String key) {
        return pending.get(key);
    }

    /**
     * Test read-back: how many times cacheInterstitial was called.
     */
    public static synchronized int getCacheInterstitialCount() {
        return cacheInterstitialCount;
    }

    /**
     * Test read-back: the last value given to setInterstitialEnable; true before any.
     */
    public static synchronized boolean isInterstitialEnable() {
        return interstitialEnable;
    }
}
