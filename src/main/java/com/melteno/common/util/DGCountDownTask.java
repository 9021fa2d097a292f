/*
 * Fires a listener once after a set number of countDown calls, made from any threads.
 */
package com.melteno.common.util;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs its listener once, when countDown has been called count times, from any threads.
 */
public class DGCountDownTask {
    private final AtomicInteger count;
    private final Listener listener;

    public DGCountDownTask(int count, Listener listener) {
        this.count = new AtomicInteger(count);
        this.listener = listener;
    }

    public void countDown() {
        // Only the call that reaches 0 fires, on that call's thread. With count 3 the calls give
        // 2, 1 and 0; later calls go negative, and a starting count of 0 never fires.
        if (count.decrementAndGet() == 0) {
            listener.onFinish(Looper.myLooper() == Looper.getMainLooper());
        }
    }

    public interface Listener {
        /**
         * @param inSync true when the last countDown ran on the main thread
         */
        void onFinish(boolean inSync);
    }
}
