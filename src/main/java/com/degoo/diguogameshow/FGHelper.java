/*
 * A static entry point for main-thread work that passes straight to AppContext.run.
 */
package com.degoo.diguogameshow;

import com.melteno.common.AppContext;

public class FGHelper {
    /**
     * Runs at once on the UI thread, else posts to it.
     */
    public static void runOnUIThread(Runnable runnable) {
        AppContext.run(runnable);
    }
}
