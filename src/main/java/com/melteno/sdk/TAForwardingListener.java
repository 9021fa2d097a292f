/*
 * Callback interface with one method per analytics operation: property-carrying operations pass a
 * JSONObject, removals pass an array of property names, and login, logout, user deletion and
 * clearing pass at most an account id.
 */
package com.melteno.sdk;

import org.json.JSONObject;

/**
 * Hears, synchronously, what TA records. TA calls onTrack, onUserAdd, onUserSet and
 * onUnsetSuperProperties; the others are part of the listener's shape.
 */
public interface TAForwardingListener {
    void onLogin(String accountId);

    void onLogout();

    void onTrack(String event, JSONObject properties);

    void onUserSet(JSONObject properties);

    void onUserSetOnce(JSONObject properties);

    void onUserAdd(JSONObject properties);

    void onUserAppend(JSONObject properties);

    void onUserUnset(String[] property);

    void onUserDelete();

    void onSetSuperProperties(JSONObject properties);

    void onUnsetSuperProperties(String[] propertyName);

    void onClearSuperProperties();
}
