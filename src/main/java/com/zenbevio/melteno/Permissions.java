/*
 * Static relay whose listeners live as long as the class does. Each result passes the same
 * argument arrays to every listener through Event.
 */
package com.zenbevio.melteno;

import com.melteno.common.Event;

/**
 * Relays the game activity's permission results to the registered listeners.
 */
public class Permissions {
    private static final Event<Listener> listeners = new Event<>();

    public static void addListener(Listener listener) {
        listeners.addListener(listener);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        listeners.notifyListeners(l -> l.onRequestPermissionsResult(requestCode, permissions, grantResults));
    }

    public interface Listener {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
