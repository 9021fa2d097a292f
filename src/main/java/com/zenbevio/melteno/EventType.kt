package com.zenbevio.melteno

/**
 * Tells a DGAdjustListener whether an event is revenue or normal.
 */
enum class EventType {
    REVENUE_EVENT,
    NORMAL_EVENT
}
