/*
 * ThinkingData calls these on the caller's thread, inside its synchronized methods.
 */
package com.melteno.analytics.thinkingdata;

import org.json.JSONObject;

public interface ThinkingDataListener {
    /**
     * Tracking happens only while this is true; asked at every event.
     */
    boolean isOn();

    /**
     * Gets a copy of the event's properties (or null) and returns the properties to send.
     */
    JSONObject onWillTrackEvent(String eventName, JSONObject properties);

    /**
     * Its result is added to every tracked event as user_activate_day.
     */
    int getUserActivateDay();
}
