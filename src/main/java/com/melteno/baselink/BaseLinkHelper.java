/*
 * initBaseLink stores the app id, key and listener in static fields under the class lock.
 * controlTrack reads the id and key under the same lock, then builds and signs the body on the
 * caller's thread. It queues the POST on one daemon thread, so requests leave in the order they
 * were made.
 */
package com.melteno.baselink;

import android.util.Log;

import com.melteno.common.util.HmacUtil;
import com.melteno.common.util.HttpUtil;
import com.melteno.common.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends events to BaseLink: a JSON POST to meta-data BaseLink_Url, signed in header X-Sign with
 * the HMAC-SHA256 hex of the body under the sign key. Nothing is sent before initBaseLink.
 */
public class BaseLinkHelper {
    private static final String TAG = "BaseLink";
    private static final String BASELINK_URL = "BaseLink_Url";

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private static String appId;
    private static String signKey;
    private static AnalyticsEventListener listener;

    public static synchronized void initBaseLink(String appId, String signKey, AnalyticsEventListener listener) {
        BaseLinkHelper.appId = appId;
        BaseLinkHelper.signKey = signKey;
        BaseLinkHelper.listener = listener;
    }

    public static void controlTrack(String event, JSONObject properties) {
        String id;
        String key;
        // Both fields are read under one lock, so a concurrent initBaseLink cannot pair an old id
        // with a new key.
        synchronized (BaseLinkHelper.class) {
            id = appId;
            key = signKey;
        }
        // Events are also dropped silently when initBaseLink was called with a null id or key.
        if (id == null || key == null) {
            return;
        }
        final String body;
        try {
            // properties is embedded as it is, without a copy, and serialized right away, so later
            // changes by the caller do not affect the queued body.
            body = new JSONObject()
                    .put("app_id", id)
                    .put("event", event)
                    .put("properties", properties == null ? new JSONObject() : properties)
                    .toString();
        } catch (JSONException e) {
            Log.w(TAG, "controlTrack " + event + " failed", e);
            return;
        }
        // The meta-data is read again on every call rather than kept.
        final String url = Util.getMetaData(BASELINK_URL);
        // The signature covers the exact string that is posted. If the body is rebuilt or
        // serialized again after this point, the header will no longer match it.
        final String sign = HmacUtil.hmacSha256Hex(key, body);
        executor.execute(() -> {
            try {
                HttpUtil.postJson(url, body, Collections.singletonMap("X-Sign", sign));
            } catch (IOException e) {
                // A failed post is logged and dropped, with no retry.
                Log.w(TAG, "post to " + url + " failed: " + e.getMessage());
            }
        });
    }

    public interface AnalyticsEventListener {
        void onSetSuperProperties(JSONObject properties);

        void onTrack(String event, JSONObject properties);
    }
}
