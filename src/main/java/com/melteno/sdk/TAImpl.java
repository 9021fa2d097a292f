/*
 * Backend contract in which every call names the analytics instance first, then the event, the
 * property object or a single property name.
 */
package com.melteno.sdk;

import org.json.JSONObject;

/**
 * What TA forwards to; label names the analytics instance.
 */
public interface TAImpl {
    void track(String label, String event, JSONObject properties);

    void userAdd(String label, JSONObject properties);

    void userSet(String label, JSONObject properties);

    void unsetSuperProperty(String label, String name);

    String getDistinctId(String label);
}
