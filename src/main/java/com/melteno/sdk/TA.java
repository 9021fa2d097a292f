/*
 * Every mutating call follows one path: read impl once, return if it is null, call the
 * implementation, then hand the same data to each forwarding listener on the calling thread. The
 * ad helpers build a flat JSONObject of ad fields and route it through track. Revenue events are
 * gated by a flag, except banner revenue. Forwarding listeners never receive the label.
 */
package com.melteno.sdk;

import android.util.Log;

import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.common.Event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static analytics facade. Calls go to the implementation set with setImpl and, synchronously, to
 * every forwarding listener; with no implementation set they do nothing.
 */
public class TA {
    private static final String TAG = "TA";
    /**
     * Used when the caller gives no label, and always for unsetSuperProperty, getDistinctId and
     * recordBannerRevenue.
     */
    private static final String DEFAULT_LABEL = TALabel.DEFAULT.toString();

    /**
     * A listener added twice is kept once, and a listener added during a call is first notified on
     * the next call.
     */
    private static final Event<TAForwardingListener> forwardingListeners = new Event<>();
    /**
     * Volatile, so a setImpl on one thread is seen by calls on other threads.
     */
    private static volatile TAImpl impl;
    /**
     * Starts false, so trackAdRevenue drops its events until enableTrackRevenue(true) is called.
     */
    private static volatile boolean trackRevenue;

    public static void setImpl(TAImpl taImpl) {
        // Passing null turns every call back into a no-op.
        impl = taImpl;
    }

    public static void addForwardingListener(TAForwardingListener listener) {
        forwardingListeners.addListener(listener);
    }

    public static void enableTrackRevenue(boolean enable) {
        trackRevenue = enable;
    }

    public static void track(String event, JSONObject properties) {
        // The two-argument form always uses the default label.
        track(DEFAULT_LABEL, event, properties);
    }

    public static void track(String label, String event, JSONObject properties) {
        // Read once into a local, so a concurrent setImpl(null) between the check and the call
        // cannot cause a NullPointerException.
        TAImpl current = impl;
        if (current == null) {
            return;
        }
        // The implementation runs first and gets properties as passed, null included.
        current.track(label, event, properties);
        // Only the listeners get an empty object in place of null.
        JSONObject forwarded = properties == null ? new JSONObject() : properties;
        // Listeners get the event name and properties but not the label.
        forwardingListeners.notifyListeners(l -> l.onTrack(event, forwarded));
    }

    public static void userAdd(String label, JSONObject properties) {
        TAImpl current = impl;
        if (current == null) {
            return;
        }
        current.userAdd(label, properties);
        // Same null handling as in track.
        JSONObject forwarded = properties == null ? new JSONObject() : properties;
        forwardingListeners.notifyListeners(l -> l.onUserAdd(forwarded));
    }

    private static void userSet(String label, JSONObject properties) {
        TAImpl current = impl;
        if (current == null) {
            return;
        }
        current.userSet(label, properties);
        // Unlike track, properties are passed on without a null check; the only caller,
        // setAttribution, always builds a non-null object.
        forwardingListeners.notifyListeners(l -> l.onUserSet(properties));
    }

    public static void unsetSuperProperty(String name) {
        TAImpl current = impl;
        if (current == null) {
            return;
        }
        // Always the default label; other labels cannot be unset through this method.
        current.unsetSuperProperty(DEFAULT_LABEL, name);
        // The single name is wrapped in a one-element array for the listener.
        forwardingListeners.notifyListeners(l -> l.onUnsetSuperProperties(new String[]{name}));
    }

    /**
     * The distinct id of the default instance; null with no implementation set.
     */
    public static String getDistinctId() {
        TAImpl current = impl;
        // Reads impl once, like the tracking calls.
        return current == null ? null : current.getDistinctId(DEFAULT_LABEL);
    }

    /**
     * A user set of the attribution fields; a null field is left out.
     */
    public static void setAttribution(String label, String adid, String network, String campaign, String adgroup,
                                      String creative, String trackerName, String clickLabel) {
        // Built even when no implementation is set; userSet then drops it.
        JSONObject properties = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key instead of storing null.
            properties.put("adid", adid);
            properties.put("network", network);
            properties.put("campaign", campaign);
            properties.put("adgroup", adgroup);
            properties.put("creative", creative);
            properties.put("tracker_name", trackerName);
            properties.put("click_label", clickLabel);
        } catch (JSONException e) {
            Log.w(TAG, "setAttribution failed", e);
            return;
        }
        // The label goes to the implementation; listeners see only the properties.
        userSet(label, properties);
    }

    public static void trackAdImpression(String label, String transactionId, String unitId, String adType, String platform,
                                         String networkUnitId, String adMedian, String token, String creativeId,
                                         String adReviewCreativeId, String adDspId, String adDspName, String adWaterfallTestName) {
        // The four public ad methods differ only in the event name they pass to trackAd.
        trackAd(label, "ad_impression", transactionId, unitId, adType, platform, networkUnitId, adMedian, token,
                creativeId, adReviewCreativeId, adDspId, adDspName, adWaterfallTestName);
    }

    public static void trackAdDidClose(String label, String transactionId, String unitId, String adType, String platform,
                                       String networkUnitId, String adMedian, String token, String creativeId,
                                       String adReviewCreativeId, String adDspId, String adDspName, String adWaterfallTestName) {
        trackAd(label, "ad_close", transactionId, unitId, adType, platform, networkUnitId, adMedian, token,
                creativeId, adReviewCreativeId, adDspId, adDspName, adWaterfallTestName);
    }

    public static void trackAdDidClick(String label, String transactionId, String unitId, String adType, String platform,
                                       String networkUnitId, String adMedian, String token, String creativeId,
                                       String adReviewCreativeId, String adDspId, String adDspName, String adWaterfallTestName) {
        trackAd(label, "ad_click", transactionId, unitId, adType, platform, networkUnitId, adMedian, token,
                creativeId, adReviewCreativeId, adDspId, adDspName, adWaterfallTestName);
    }

    public static void trackAdDidReward(String label, String transactionId, String unitId, String adType, String platform,
                                        String networkUnitId, String adMedian, String token, String creativeId,
                                        String adReviewCreativeId, String adDspId, String adDspName, String adWaterfallTestName) {
        trackAd(label, "ad_reward", transactionId, unitId, adType, platform, networkUnitId, adMedian, token,
                creativeId, adReviewCreativeId, adDspId, adDspName, adWaterfallTestName);
    }

    /**
     * Tracked only while revenue tracking is enabled.
     */
    public static void trackAdRevenue(String label, String transactionId, String unitId, String adType, String platform,
                                      String networkUnitId, double ecpm, String adMedian, String token, String creativeId,
                                      String adReviewCreativeId, String adDspId, String adDspName, String adWaterfallTestName) {
        // Checked before any properties are built.
        if (!trackRevenue) {
            return;
        }
        // The same twelve ad fields as the other ad events, plus ecpm.
        JSONObject properties = adProperties(transactionId, unitId, adType, platform, networkUnitId, adMedian, token,
                creativeId, adReviewCreativeId, adDspId, adDspName, adWaterfallTestName);
        try {
            // org.json rejects a NaN or infinite double, so such an ecpm drops the whole event
            // with a warning.
            properties.put("ecpm", ecpm);
        } catch (JSONException e) {
            Log.w(TAG, "trackAdRevenue failed", e);
            return;
        }
        // Goes through track, so forwarding listeners also see ad_revenue.
        track(label, "ad_revenue", properties);
    }

    /**
     * Not gated by enableTrackRevenue and always sent on the default label; the amount goes under
     * revenue, not ecpm.
     */
    public static void recordBannerRevenue(double revenue, String adMedian, String platform, String unitId, String networkUnitId) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("ad_type", "Banner");
            // A NaN or infinite revenue throws here, and the event is dropped.
            properties.put("revenue", revenue);
            properties.put("ad_median", adMedian);
            properties.put("platform", platform);
            properties.put("unit_id", unitId);
            properties.put("network_unit_id", networkUnitId);
        } catch (JSONException e) {
            Log.w(TAG, "recordBannerRevenue failed", e);
            return;
        }
        track(DEFAULT_LABEL, "ad_revenue", properties);
    }

    private static void trackAd(String label, String event, String transactionId, String unitId, String adType, String platform,
                                String networkUnitId, String adMedian, String token, String creativeId,
                                String adReviewCreativeId, String adDspId, String adDspName, String adWaterfallTestName) {
        // The properties are built first and are never null.
        track(label, event, adProperties(transactionId, unitId, adType, platform, networkUnitId, adMedian, token,
                creativeId, adReviewCreativeId, adDspId, adDspName, adWaterfallTestName));
    }

    /**
     * The ad's fields under names after the parameters; a null field is left out.
     */
    private static JSONObject adProperties(String transactionId, String unitId, String adType, String platform,
                                           String networkUnitId, String adMedian, String token, String creativeId,
                                           String adReviewCreativeId, String adDspId, String adDspName, String adWaterfallTestName) {
        JSONObject properties = new JSONObject();
        try {
            // These keys are what both the implementation and the listeners see, so changing one
            // renames the property everywhere.
            properties.put("transaction_id", transactionId);
            properties.put("unit_id", unitId);
            properties.put("ad_type", adType);
            properties.put("platform", platform);
            properties.put("network_unit_id", networkUnitId);
            properties.put("ad_median", adMedian);
            properties.put("token", token);
            properties.put("creative_id", creativeId);
            properties.put("ad_review_creative_id", adReviewCreativeId);
            properties.put("ad_dsp_id", adDspId);
            properties.put("ad_dsp_name", adDspName);
            properties.put("ad_waterfall_test_name", adWaterfallTestName);
        } catch (JSONException e) {
            // Unlike the other methods, a failure here does not drop the event: the fields put so
            // far are returned and tracked.
            Log.w(TAG, "ad properties failed", e);
        }
        return properties;
    }
}
