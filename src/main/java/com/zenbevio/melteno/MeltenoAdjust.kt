/*
 * Wraps the Adjust SDK. onCreate starts Adjust, then initializes AdjustData, then tries the daily
 * open event, whose token it looks up through AdjustData. Every event sent through trackEvent
 * first goes to the optional listener, and the listener's result is what gets sent. The last day
 * the open event was sent is kept in user prefs.
 */
package com.zenbevio.melteno

import android.app.Application
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.melteno.common.UserPrefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Starts Adjust, passes each event through the listener before it is sent and sends the daily
 * open event once per calendar day.
 */
class MeltenoAdjust {
    private var listener: DGAdjustListener? = null
    private var trackUrlListener: Callback<String>? = null

    fun setListener(listener: DGAdjustListener) {
        this.listener = listener
    }

    fun setTrackUrlListener(listener: Callback<String>) {
        this.trackUrlListener = listener
    }

    fun setRevenue(event: AdjustEvent, revenue: Double) {
        // The currency is always USD, so callers pass an amount that is already in dollars.
        event.setRevenue(revenue, "USD")
    }

    fun onCreate(application: Application, config: AdjustConfig) {
        Adjust.onCreate(config)
        AdjustData.init(application)
        trackDailyOpen()
    }

    private fun trackDailyOpen() {
        // The day key uses the default time zone. A change of zone can therefore move the point
        // where a new day starts.
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        if (UserPrefs.getStringForKey(K_DAILY_OPEN_DAY, "") == today) {
            return
        }
        val token = AdjustData.getToken(DGAdjustConstant.k_event_daily_open)
        if (token.isNullOrEmpty()) {
            return
        }
        // The day is saved only once a token exists and before sending. A missing token therefore
        // leaves the next start free to try again the same day.
        UserPrefs.setStringForKey(K_DAILY_OPEN_DAY, today)
        trackEvent(AdjustEvent(token), EventType.NORMAL_EVENT)
    }

    private fun trackEvent(event: AdjustEvent, type: EventType) {
        // With no listener, or a null result, the original event is sent.
        Adjust.trackEvent(listener?.onEventWillSend(event, type) ?: event)
    }

    fun addSessionCallbackParameter(key: String, value: String) {
        Adjust.addSessionCallbackParameter(key, value)
    }

    fun removeSessionCallbackParameter(key: String) {
        Adjust.removeSessionCallbackParameter(key)
    }

    companion object {
        private const val K_DAILY_OPEN_DAY = "adjust_daily_open_day"
    }
}
