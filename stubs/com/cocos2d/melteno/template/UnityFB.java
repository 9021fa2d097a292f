/*
 * Stand-in for the Facebook sign-in bridge (com.cocos2d.melteno.template.UnityFB), which can't be
 * had here. login is cancelled unless a test's own call to setTestAccountId gave an account; then
 * it logs in as that account. Graph requests and the friends list answer an error unless logged
 * in; logged in, a graph request answers {"id", "path"} and the friends list is empty. Listeners
 * are called on the main thread.
 */
package com.cocos2d.melteno.template;

import android.util.Log;

import com.melteno.common.AppContext;
import com.melteno.common.Event;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityFB {
    private static final String TAG = "UnityFB";
    private static final UnityFB INSTANCE = new UnityFB();

    private final Event<FacebookListener> listeners = new Event<>();
    private volatile String testAccountId;
    private volatile String loggedInId;

    public static UnityFB getInstance() {
        return INSTANCE;
    }

    public void addListener(FacebookListener listener) {
        listeners.addListener(listener);
    }

    /**
     * Test entry point: the account the next login signs in as; null makes logins cancel again.
     */
    public void setTestAccountId(String id) {
        testAccountId = id;
        Log.i(TAG, "setTestAccountId " + id);
    }

    /**
     * Test entry point: the game asks the user to log in.
     */
    public void login() {
        String id = testAccountId;
        Log.i(TAG, "login " + (id == null ? "cancelled" : id));
        AppContext.run(() -> {
            if (id == null) {
                listeners.notifyListeners(FacebookListener::onLoginDidCancel);
            } else {
                loggedInId = id;
                listeners.notifyListeners(l -> l.onLoginDidSuccess(id));
            }
        });
    }

    /**
     * Test entry point: a graph request for the path.
     */
    public void graphRequest(String path) {
        String id = loggedInId;
        Log.i(TAG, "graphRequest " + path + " loggedIn=" + (id != null));
        AppContext.run(() -> {
            if (id == null) {
                FacebookException error = new FacebookException("not logged in");
                listeners.notifyListeners(l -> l.onGraphRequestResult(path, null, error));
                return;
            }
            JSONObject response = new JSONObject();
            try {
                response.put("id", id);
                response.put("path", path);
            } catch (JSONException e) {
                Log.e(TAG, "graphRequest ", e);
            }
            listeners.notifyListeners(l -> l.onGraphRequestResult(path, response, null));
        });
    }

    /**
     * Test entry point: the game asks for the user's friends.
     */
    public void fetchFriends() {
        String id = loggedInId;
        Log.i(TAG, "fetchFriends loggedIn=" + (id != null));
        AppContext.run(() -> {
            if (id == null) {
                FacebookException error = new FacebookException("not logged in");
                listeners.notifyListeners(l -> l.onFetchFriendsResult(null, error));
            } else {
                listeners.notifyListeners(l -> l.onFetchFriendsResult(new JSONArray(), null));
            }
        });
    }
}
