/*
 * Keeps one lazily created instance per TALabel, and each instance owns its own config, listener,
 * super properties and single-thread executor. Every public method is synchronized on the
 * instance. send builds the JSON body while holding that lock, then hands the finished string to
 * the executor, so posts leave in call order without blocking callers on the network. init must
 * run first: until then isTracking is false and calls return quietly. The distinct id and the
 * sample draw live in UserPrefs under fixed keys, so all labels share them.
 */
package com.melteno.analytics.thinkingdata;

import android.util.Log;

import com.melteno.common.UserPrefs;
import com.melteno.common.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One analytics instance per label. Events and user records are POSTed as JSON to the config's
 * server URL, one at a time and in order, on a background thread.
 */
public class ThinkingData {
    private static final String TAG = "ThinkingData";
    /** UserPrefs key of the per-install distinct id (a UUID). */
    public static final String KEY_DISTINCT_ID = "ta_distinct_id";
    /** UserPrefs key of the per-install sample draw in [0, 1), stored as text. */
    public static final String KEY_SAMPLE_DRAW = "ta_sample_draw";

    /**
     * Guarded by the class lock in sharedInstance; entries are added but never removed.
     */
    private static final Map<TALabel, ThinkingData> instances = new EnumMap<>(TALabel.class);

    /**
     * Daemon threads, so queued posts do not keep the process's JVM from exiting. Each instance
     * has its own executor, so posts are ordered only within one label.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Merged into each tracked event after the listener's edits, so a super property replaces an
     * event property with the same name.
     */
    private final JSONObject superProperties = new JSONObject();
    private final List<ThinkingDataLoginHandler> loginHandlers = new ArrayList<>();
    private ThinkingDataConfig config;
    private ThinkingDataListener listener;
    /**
     * Read from UserPrefs at init; it is the same for every label and every launch of the install.
     */
    private float sampleDraw;
    private boolean log;
    private boolean debug;

    public static synchronized ThinkingData sharedInstance(TALabel label) {
        ThinkingData instance = instances.get(label);
        if (instance == null) {
            instance = new ThinkingData();
            instances.put(label, instance);
        }
        return instance;
    }

    public synchronized void setLog(boolean log) {
        this.log = log;
    }

    public synchronized void setDebug(boolean debug) {
        this.debug = debug;
    }

    public synchronized void init(ThinkingDataConfig config, ThinkingDataListener listener) {
        String draw = UserPrefs.getStringForKey(KEY_SAMPLE_DRAW, null);
        if (draw == null) {
            // nextFloat returns a value in [0, 1). It is drawn once per install, then stored as
            // text and parsed again at each init.
            draw = String.valueOf(new Random().nextFloat());
            UserPrefs.setStringForKey(KEY_SAMPLE_DRAW, draw);
        }
        this.sampleDraw = Float.parseFloat(draw);
        this.config = config;
        this.listener = listener;
    }

    public synchronized void addLoginEvent(ThinkingDataLoginHandler handler) {
        loginHandlers.add(handler);
    }

    public synchronized void setSuperProperty(JSONObject properties) {
        try {
            // Merges into the existing properties, so a name that repeats replaces the earlier
            // value; nothing is sent to the server.
            putAll(superProperties, properties);
        } catch (JSONException e) {
            Log.w(TAG, "setSuperProperty failed", e);
        }
    }

    public synchronized void unsetSuperProperty(String name) {
        // Removed locally even when tracking is off; only the server message depends on
        // isTracking.
        superProperties.remove(name);
        if (!isTracking()) {
            return;
        }
        try {
            send("unset_super", null, new JSONObject().put("property_name", name));
        } catch (JSONException e) {
            Log.w(TAG, "unsetSuperProperty failed", e);
        }
    }

    /**
     * The per-install UUID, made and stored on first use.
     */
    public synchronized String getDistinctId() {
        // The key is fixed, so every label and every launch returns the same id until app data is
        // cleared.
        String id = UserPrefs.getStringForKey(KEY_DISTINCT_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            UserPrefs.setStringForKey(KEY_DISTINCT_ID, id);
        }
        return id;
    }

    public synchronized void track(String event, JSONObject properties) {
        // Sampling applies only to events. Example: draw 0.42 tracks with rate 0.5 but not with
        // rate 0.4; rate 1 tracks every install and rate 0 tracks none.
        if (!isTracking() || sampleDraw >= config.rate) {
            return;
        }
        try {
            // Edits the listener makes to its copy cannot reach the caller's object, and a null
            // return becomes an empty object.
            JSONObject props = listener.onWillTrackEvent(event, copy(properties));
            props = props == null ? new JSONObject() : props;
            putAll(props, superProperties);
            // These fixed fields are put last, so they override same-named event or super
            // properties; for example, an event's own country_code is replaced by
            // config.countryCode.
            props.put("bundle_id", config.bundleId);
            props.put("country_code", config.countryCode);
            props.put("app_open_time", config.appOpenTime);
            props.put("user_activate_day", listener.getUserActivateDay());
            props.put("distinct_id", getDistinctId());
            send("track", event, props);
        } catch (JSONException e) {
            Log.w(TAG, "track " + event + " failed", e);
        }
    }

    public synchronized void userAdd(JSONObject properties) {
        if (isTracking()) {
            // user_add and user_set are not sampled: they go out whenever tracking is on, whatever
            // the rate.
            send("user_add", null, copy(properties));
        }
    }

    public synchronized void userSet(JSONObject properties) {
        if (isTracking()) {
            send("user_set", null, copy(properties));
        }
    }

    private boolean isTracking() {
        // The listener is asked on every call, so it can switch tracking on and off at any time
        // without calling init again.
        return config != null && listener.isOn();
    }

    /**
     * Builds the body now and posts it on the executor.
     */
    private void send(String type, String event, JSONObject properties) {
        // The URL is read under the caller's lock, so the post uses the URL current at call time
        // even if init runs again before the executor reaches it.
        final String url = config.serverUrl;
        final String body;
        try {
            JSONObject json = new JSONObject()
                    .put("app_id", config.appId)
                    .put("type", type)
                    .put("distinct_id", getDistinctId())
                    .put("time", System.currentTimeMillis())
                    .put("properties", properties == null ? new JSONObject() : properties);
            if (event != null) {
                json.put("event", event);
            }
            // Serialized now, so the executor only sees a finished string and later changes to
            // properties cannot affect it.
            body = json.toString();
        } catch (JSONException e) {
            Log.w(TAG, "send " + type + " failed", e);
            return;
        }
        if (log || debug) {
            // The whole body, including distinct_id, is logged when either flag is set.
            Log.d(TAG, "send " + body);
        }
        executor.execute(() -> {
            try {
                // A failed post is logged and dropped; nothing is retried or kept on disk.
                HttpUtil.postJson(url, body, null);
            } catch (IOException e) {
                Log.w(TAG, "post to " + url + " failed: " + e.getMessage());
            }
        });
    }

    /**
     * Makes a deep copy through a JSON text round trip; null stays null, and a parse failure gives
     * an empty object.
     */
    private static JSONObject copy(JSONObject properties) {
        if (properties == null) {
            return null;
        }
        try {
            return new JSONObject(properties.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The merge is shallow: nested objects and arrays are shared by reference, and keys already in
     * target are overwritten.
     */
    private static void putAll(JSONObject target, JSONObject source) throws JSONException {
        if (source == null) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, source.get(key));
        }
    }
}
