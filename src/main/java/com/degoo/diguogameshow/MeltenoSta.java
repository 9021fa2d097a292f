/*
 * Two static helpers: an HTTP GET on a new thread for every call, with the reply thrown away, and
 * a switch read from the stored remote config.
 */
package com.degoo.diguogameshow;

import android.util.Log;

import com.melteno.common.AppContext;
import com.melteno.common.util.HttpUtil;

public class MeltenoSta {
    private static final String TAG = "MeltenoSta";

    /**
     * Calls the URL off the main thread; the answer is not used.
     */
    public static void forwardHttpGet(String url) {
        new Thread(() -> {
            try {
                // A failure is logged and dropped, with no retry.
                HttpUtil.get(url);
            } catch (Exception e) {
                Log.w(TAG, "forwardHttpGet failed: " + e);
            }
        }, "sta-forward").start();
    }

    public static boolean isTAOn() {
        // Stays true until a stored config sets sta_ta_on.
        return AppConfig.getGameFunctionSetting(AppContext.getContext(), "sta_ta_on", true);
    }
}
