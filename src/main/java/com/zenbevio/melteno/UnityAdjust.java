/*
 * Bridge between the game and Adjust. Attribution reads go straight to the Adjust SDK as static
 * calls. Session callback parameters go through the MeltenoAdjust set on the singleton. Until
 * setImpl has been called, adding or removing a parameter does nothing, and nothing is queued for
 * later; only these two calls depend on setImpl.
 */
package com.zenbevio.melteno;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's view of Adjust: the current attribution and session callback parameters.
 */
public class UnityAdjust {
    private static final UnityAdjust INSTANCE = new UnityAdjust();
    private MeltenoAdjust impl;

    public static UnityAdjust getInstance() {
        return INSTANCE;
    }

    public void setImpl(MeltenoAdjust impl) {
        this.impl = impl;
    }

    /**
     * The current attribution as JSON; "" when there is none.
     */
    public static String adjustGetAttribution() {
        AdjustAttribution attribution = Adjust.getAttribution();
        if (attribution == null) {
            return "";
        }
        try {
            JSONObject json = new JSONObject();
            // Each null field becomes "", so the JSON always carries all seven keys as strings,
            // which makes it easy to read on the game side.
            json.put("adid", orEmpty(attribution.adid));
            json.put("network", orEmpty(attribution.network));
            json.put("campaign", orEmpty(attribution.campaign));
            json.put("adgroup", orEmpty(attribution.adgroup));
            json.put("creative", orEmpty(attribution.creative));
            json.put("tracker_name", orEmpty(attribution.trackerName));
            json.put("click_label", orEmpty(attribution.clickLabel));
            return json.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public static boolean isOrganic() {
        AdjustAttribution attribution = Adjust.getAttribution();
        // Having no attribution yet counts as organic, and so does a network of "Organic" in any
        // letter case, e.g. "ORGANIC".
        return attribution == null || "Organic".equalsIgnoreCase(attribution.network);
    }

    public static void addSessionCallbackParameter(String key, String value) {
        // Without an impl the parameter is dropped, so it has to be set again after setImpl.
        if (INSTANCE.impl != null) {
            INSTANCE.impl.addSessionCallbackParameter(key, value);
        }
    }

    public static void removeSessionCallbackParameter(String key) {
        if (INSTANCE.impl != null) {
            INSTANCE.impl.removeSessionCallbackParameter(key);
        }
    }
}
