/*
 * Debug-log gate for Adjust messages that reads the flag on every call instead of caching it.
 */
package com.zenbevio.melteno

import android.util.Log

object DGAdjustLog {
    /**
     * Logs only while DGAdjustSettings.isDebug is set.
     */
    fun d(tag: String, msg: String) {
        if (DGAdjustSettings.isDebug) {
            Log.d(tag, msg)
        }
    }
}
