/*
 * Starts StandInServer before any of the normal application start-up runs.
 */
package com.ixnotia.android.unity;

import standin.StandInServer;

/**
 * The manifest's application, with the stand-in server started first so that it is up before the
 * app's first event. Robolectric picks it by its name in place of GlobalApplication.
 */
public class TestGlobalApplication extends GlobalApplication {
    @Override
    public void onCreate() {
        try {
            StandInServer.start();
        } catch (Exception e) {
            // A failed server start is rethrown unchecked, so the application never goes on
            // without it.
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
