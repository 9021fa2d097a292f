/*
 * Stand-in for the SafeDK ad-monitoring hook (com.safedk.android.internal), which can't be had
 * here. It only logs that the application's onCreate is starting.
 */
package com.safedk.android.internal;

import android.app.Application;
import android.util.Log;

public class DexBridge {
    public static void appClassOnCreateBefore(Application application) {
        Log.d("SafeDK", "appClassOnCreateBefore " + application.getClass().getName());
    }
}
