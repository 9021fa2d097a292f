package com.melteno.adjusthelper

import com.adjust.sdk.AdjustAttribution

/**
 * Receives attribution changes relayed by MeltenoAdjustHelper; register through its addListener.
 */
interface AdjustCallback {
    fun onAttributionChanged(attribution: AdjustAttribution)
}
