/*
 * Sends every message as a string. Plain values go as they are or as "true"/"false". Structured
 * results are wrapped in a JSON object whose missing parts are written as JSON null. If building
 * that JSON fails, the Unity method is still called, with an empty string, so the Unity side
 * always gets a reply.
 */
package com.engin;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's results to the game object "UnityMessenger", one Unity method per result.
 */
public class UnityMessenger {
    private static final String GAME_OBJECT = "UnityMessenger";

    private static void send(String method, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
    }

    /**
     * JSONObject.put with a null value removes the key, so null is swapped for JSONObject.NULL to
     * keep every key present; for example, error=null gives "error":null.
     */
    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    public static void onDataDidChange(String json) {
        send("onDataDidChange", json);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            JSONObject json = new JSONObject();
            json.put("request_code", requestCode);
            json.put("permissions", new JSONArray(permissions));
            // new JSONArray accepts the primitive int array; for example, {0, -1} (granted,
            // denied) becomes [0,-1].
            json.put("grant_results", new JSONArray(grantResults));
            send("onRequestPermissionsResult", json.toString());
        } catch (JSONException e) {
            send("onRequestPermissionsResult", "");
        }
    }

    public static void onFBLogin(String id) {
        // The id is forwarded as it is, with no JSON wrapping.
        send("onFBLogin", id);
    }

    public static void onFBGraphRequest(String path, JSONObject response, String error) {
        try {
            JSONObject json = new JSONObject();
            json.put("path", orNull(path));
            json.put("response", orNull(response));
            json.put("error", orNull(error));
            send("onFBGraphRequest", json.toString());
        } catch (JSONException e) {
            send("onFBGraphRequest", "");
        }
    }

    public static void onFBFetchFriends(JSONArray friends, String error) {
        try {
            JSONObject json = new JSONObject();
            json.put("friends", orNull(friends));
            json.put("error", orNull(error));
            send("onFBFetchFriends", json.toString());
        } catch (JSONException e) {
            send("onFBFetchFriends", "");
        }
    }

    public static void onGoogleReviewShowResult(boolean success) {
        send("onGoogleReviewShowResult", String.valueOf(success));
    }

    public static void onGoogleReviewLoadResult(boolean success) {
        send("onGoogleReviewLoadResult", String.valueOf(success));
    }
}
