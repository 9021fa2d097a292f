package com.zenbevio.melteno

import com.adjust.sdk.AdjustEvent

interface DGAdjustListener {
    /**
     * Takes an event and its type before sending and returns an AdjustEvent.
     */
    fun onEventWillSend(adjustEvent: AdjustEvent, adjustType: EventType): AdjustEvent
}
