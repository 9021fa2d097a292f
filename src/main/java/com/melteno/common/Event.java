/*
 * Ordered listener list: notifyListeners calls the action on each listener in the order it was
 * added.
 */
package com.melteno.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A listener list. A listener is kept once; notify runs over a snapshot, so a listener may add or
 * remove listeners while it is called.
 */
public class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public synchronized void addListener(T listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(T listener) {
        listeners.remove(listener);
    }

    public void notifyListeners(Action<T> action) {
        List<T> snapshot;
        synchronized (this) {
            // Copied under the lock and called outside it, so a slow listener does not block add
            // or remove on other threads, a listener removed mid-round still gets this round's
            // call, and one added mid-round waits for the next.
            snapshot = new ArrayList<>(listeners);
        }
        for (T listener : snapshot) {
            action.run(listener);
        }
    }

    public interface Action<T> {
        void run(T listener);
    }
}
