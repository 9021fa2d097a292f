/*
 * Stand-in for the Facebook sign-in bridge's listener (com.cocos2d.melteno.template), which can't
 * be had here. The five methods its implementers override.
 */
package com.cocos2d.melteno.template;

import org.json.JSONArray;
import org.json.JSONObject;

public interface FacebookListener {
    void onLoginDidSuccess(String id);

    void onLoginDidCancel();

    void onLoginError(FacebookException e);

    void onGraphRequestResult(String path, JSONObject response, FacebookException error);

    void onFetchFriendsResult(JSONArray friends, FacebookException error);
}
