/*
 * Turns attribution fields and arbitrary JSON key/value pairs into Firebase Analytics user
 * properties on the application context. setUserProperty is the single gate: it skips null and
 * empty values, so empty input never reaches Firebase.
 */
package com.cocos2d.melteno.template;

import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melteno.common.AppContext;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Sets Firebase Analytics user properties, one for each non-empty value.
 */
public class UnityFirebase {
    private static void setUserProperty(String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            FirebaseAnalytics.getInstance(AppContext.getContext()).setUserProperty(name, value);
        }
    }

    public static void setAttribution(String adid, String network, String campaign, String adgroup,
                                      String creative, String trackerName, String clickLabel) {
        // Each argument maps to a fixed property name; for example, a trackerName of "" sets
        // nothing for tracker_name.
        setUserProperty("adid", adid);
        setUserProperty("network", network);
        setUserProperty("campaign", campaign);
        setUserProperty("adgroup", adgroup);
        setUserProperty("creative", creative);
        setUserProperty("tracker_name", trackerName);
        setUserProperty("click_label", clickLabel);
    }

    public static void property(JSONObject properties) {
        // properties must not be null, because keys() is called on it right away.
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns every value into text, so {"level":5} sets the property level to
            // "5".
            setUserProperty(key, properties.optString(key));
        }
    }
}
