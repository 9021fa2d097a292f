/*
 * Reads feature switches for the game from one JSON text in UserPrefs, which a background fetch
 * replaces. The fetch thread and the readers share nothing but that stored entry. Every getter
 * re-reads and re-parses it, so a newer config is seen by the next call even by code that never
 * added a listener. isTAOn and getTARate build on the string and float getters.
 */
package com.degoo.diguogameshow;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melteno.common.AppContext;
import com.melteno.common.Event;
import com.melteno.common.UserPrefs;
import com.melteno.common.util.HttpUtil;
import com.melteno.common.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote config: fetched from the configured URL, stored, and read from its
 * game_function_setting object; a missing value gives the caller's default.
 */
public class AppConfig {
    private static final String TAG = "AppConfig";
    private static final String KEY_REMOTE_CONFIG = "remote_config";
    /**
     * Listeners are kept for the life of the process, and the shown code never removes any.
     */
    private static final Event<Listener> listeners = new Event<>();

    public static void addListener(Listener listener) {
        listeners.addListener(listener);
    }

    /**
     * Fetches the config off the main thread, stores it and tells every listener on the main
     * thread. A failed fetch keeps the stored config and tells no one.
     */
    public static void requestRemoteConfig(Context context) {
        // With no meta-data URL there is no fetch and no callback, and the getters keep serving
        // whatever was stored before, or the defaults.
        String url = Util.getMetaData("com.melteno.config.url");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new Thread(() -> {
            try {
                String body = HttpUtil.get(url);
                // The body is parsed before it is stored, so a reply that is not a JSON object
                // throws here and never replaces the stored config.
                JSONObject config = new JSONObject(body);
                UserPrefs.setStringForKey(KEY_REMOTE_CONFIG, body);
                AppContext.getInstance().getHandler().post(() -> listeners.notifyListeners(l -> l.onConfig(config)));
            } catch (Exception e) {
                Log.w(TAG, "remote config failed: " + e);
            }
        }, "remote-config").start();
    }

    /**
     * Nothing stored, unparsable text, or no game_function_setting object all give an empty
     * object, so every getter falls back to its default rather than throwing.
     */
    private static JSONObject gameFunctionSetting() {
        String stored = UserPrefs.getStringForKey(KEY_REMOTE_CONFIG, null);
        if (stored == null) {
            return new JSONObject();
        }
        try {
            JSONObject setting = new JSONObject(stored).optJSONObject("game_function_setting");
            return setting != null ? setting : new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The Context argument is not read, because all lookups go through UserPrefs.
     */
    public static boolean getGameFunctionSetting(Context context, String key, boolean defaultValue) {
        return gameFunctionSetting().optBoolean(key, defaultValue);
    }

    public static float getGameFunctionSetting(Context context, String key, float defaultValue) {
        // The value is narrowed from double to float; optDouble also accepts numeric strings, so
        // "0.5" gives 0.5f, and a value that is not a number gives the default.
        return (float) gameFunctionSetting().optDouble(key, defaultValue);
    }

    public static String getGameFunctionSetting(Context context, String key, String defaultValue) {
        return gameFunctionSetting().optString(key, defaultValue);
    }

    public static boolean getIsLocalCBInterstititial() {
        return getGameFunctionSetting(AppContext.getContext(), "local_cb_interstitial", false);
    }

    /**
     * False when the country is in the comma-separated ta_off_countries list.
     */
    public static boolean isTAOn(Context context, String country) {
        // Example: "US, DE" with country "de" matches " DE" after trim, ignoring case, and gives
        // false. With no setting, the list is "", which splits into one empty entry. A null
        // country matches nothing, so TA stays on.
        for (String off : getGameFunctionSetting(context, "ta_off_countries", "").split(",")) {
            if (off.trim().equalsIgnoreCase(country)) {
                return false;
            }
        }
        return true;
    }

    public static float getTARate(Context context) {
        // Returns 1.0 while ta_rate is missing or not numeric.
        return getGameFunctionSetting(context, "ta_rate", 1.0f);
    }

    public interface Listener {
        void onConfig(JSONObject config);
    }
}
