/*
 * Stores the country and activation time in static fields, replacing the values from any earlier
 * call, and logs both.
 */
package com.melteno.helper;

import android.app.Application;
import android.util.Log;

public class TaichiHelper {
    private static String country;
    private static long activateTime;

    public static void init(Application application, String country, long activateTime) {
        TaichiHelper.country = country;
        TaichiHelper.activateTime = activateTime;
        Log.i("TaichiHelper", "init country=" + country + " activateTime=" + activateTime);
    }
}
