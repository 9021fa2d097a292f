/*
 * Stand-in for the Adjust attribution SDK's entry point (com.adjust.sdk.Adjust), which can't be
 * had here. onCreate reports an organic attribution (network "Organic", an adid made once per
 * process) to the config's listener on the main looper. Only a test's own call to
 * setAttribution sets another one; it is reported when it differs from the current one. Tracked
 * events and session callback parameters are kept in memory (readable by tests) and logged.
 */
package com.adjust.sdk;

import android.util.Log;

import com.melteno.common.AppContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class Adjust {
    private static final String TAG = "Adjust";

    private static AdjustConfig config;
    private static AdjustAttribution attribution;
    private static String adid;
    private static final List<AdjustEvent> trackedEvents = new ArrayList<>();
    private static final Map<String, String> sessionCallbackParameters = new LinkedHashMap<>();

    /**
     * Here an organic attribution is reported right away. The Adjust SDK instead starts tracking
     * and reports an attribution only once its servers send one.
     */
    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
        }
        Log.i(TAG, "onCreate appToken=" + adjustConfig.appToken + " environment=" + adjustConfig.environment
                + " logLevel=" + adjustConfig.logLevel + " appSecret=" + adjustConfig.hasAppSecret);
        AdjustAttribution organic = new AdjustAttribution();
        organic.adid = adid;
        organic.network = "Organic";
        report(organic);
    }

    /**
     * Only logged here. In the Adjust SDK, onResume and onPause mark foreground and background
     * time, which drives session tracking.
     */
    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    /**
     * The attribution last reported to the listener; null before the first report.
     */
    public static synchronized AdjustAttribution getAttribution() {
        return attribution;
    }

    /**
     * Only kept and logged here. The Adjust SDK queues the event and sends it to its servers.
     */
    public static synchronized void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
        Log.i(TAG, "trackEvent token=" + event.getEventToken() + " revenue=" + event.getRevenue()
                + " currency=" + event.getCurrency());
    }

    public static synchronized void addSessionCallbackParameter(String key, String value) {
        sessionCallbackParameters.put(key, value);
        Log.i(TAG, "addSessionCallbackParameter " + key + "=" + value);
    }

    public static synchronized void removeSessionCallbackParameter(String key) {
        sessionCallbackParameters.remove(key);
        Log.i(TAG, "removeSessionCallbackParameter " + key);
    }

    /**
     * Test entry point: the attribution the service would report for a campaign install. Like the
     * organic one it is reported on the main looper when it differs from the current one; before
     * onCreate it is dropped. The adid is filled in when the caller leaves it null.
     */
    public static synchronized void setAttribution(AdjustAttribution campaign) {
        if (config == null) {
            Log.w(TAG, "setAttribution before onCreate, dropped");
            return;
        }
        if (campaign.adid == null) {
            campaign.adid = adid;
        }
        Log.i(TAG, "setAttribution network=" + campaign.network + " campaign=" + campaign.campaign
                + " adgroup=" + campaign.adgroup + " creative=" + campaign.creative);
        report(campaign);
    }

    /**
     * Test read-back: the events tracked so far, oldest first.
     */
    public static synchronized List<AdjustEvent> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }

    /**
     * Test read-back: the session callback parameters now set.
     */
    public static synchronized Map<String, String> getSessionCallbackParameters() {
        return new LinkedHashMap<>(sessionCallbackParameters);
    }

    private static void report(AdjustAttribution next) {
        AppContext.getInstance().getHandler().post(() -> {
            OnAttributionChangedListener listener;
            synchronized (Adjust.class) {
                if (same(attribution, next)) {
                    return;
                }
                attribution = next;
                listener = config.onAttributionChangedListener;
            }
            Log.i(TAG, "attribution changed network=" + next.network + " adid=" + next.adid);
            if (listener != null) {
                listener.onAttributionChanged(next);
            }
        });
    }

    private static boolean same(AdjustAttribution a, AdjustAttribution b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Objects.equals(a.adid, b.adid) && Objects.equals(a.network, b.network)
                && Objects.equals(a.campaign, b.campaign) && Objects.equals(a.adgroup, b.adgroup)
                && Objects.equals(a.creative, b.creative) && Objects.equals(a.trackerName, b.trackerName)
                && Objects.equals(a.clickLabel, b.clickLabel);
    }
}
