/*
 * Singleton timing wrapper: shared() always returns the one instance, and trackSdk runs the step
 * on the calling thread, timing it with the elapsed-realtime clock so wall-clock changes don't
 * skew the reported duration.
 */
package com.melteno.unityeventtracking;

import android.os.SystemClock;
import android.util.Log;

import com.melteno.common.AppContext;

/**
 * Runs one SDK's setup step, logs how long it took and records a failure instead of throwing it.
 */
public class DGEventTracking {
    private static final String TAG = "DGEventTracking";
    private static final DGEventTracking INSTANCE = new DGEventTracking();

    public static DGEventTracking shared() {
        return INSTANCE;
    }

    public void trackSdk(String name, Runnable runnable) {
        long start = SystemClock.elapsedRealtime();
        try {
            runnable.run();
            Log.i(TAG, "sdk " + name + " done in " + (SystemClock.elapsedRealtime() - start) + " ms");
        } catch (Throwable t) {
            Log.e(TAG, "sdk " + name + " failed after " + (SystemClock.elapsedRealtime() - start) + " ms", t);
            AppContext.recordException(t);
        }
    }
}
