/*
 * Stand-in for the ad service's mediation manager (com.melteno.google_ad_manager), a Kotlin
 * singleton reached from Java as DGAdMediationManager.INSTANCE, which can't be had here. init keeps
 * the settings and reports the SDK start and finish; no ad loads by itself. Ads appear only through
 * the test entry points showAd, clickAd, rewardUser, hideAd and payRevenue, each reported to the
 * listeners on the main thread. A full-screen display also adds one to the all-time count in
 * UserPrefs ("rewardedVideo_all_count" / "interstitial_all_count").
 */
package com.melteno.google_ad_manager;

import android.app.Activity;
import android.util.Log;

import com.melteno.common.AppContext;
import com.melteno.common.Event;
import com.melteno.common.UserPrefs;
import com.melteno.googlead.common.listener.DGAdManagerListener;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdSettings;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.tactic.owl.base.OwlGopherTactic;

public class DGAdMediationManager {
    public static final DGAdMediationManager INSTANCE = new DGAdMediationManager();

    private static final String TAG = "DGAdMediationManager";

    private final Event<DGAdManagerListener> listeners = new Event<>();
    private final Event<AdRevenueListener> revenueListeners = new Event<>();
    private volatile DGAdSettings settings;

    private DGAdMediationManager() {
    }

    /**
     * Keeps the settings and reports onSdkInitStart, then onSdkInitComplete, each with the
     * settings' country code.
     */
    public void init(Activity activity, OwlGopherTactic tactic, DGAdSettings settings) {
        this.settings = settings;
        String countryCode = settings.getCountryCode();
        Log.i(TAG, "init activity=" + activity.getClass().getSimpleName() + " country=" + countryCode
                + " debugger=" + settings.isDebuggerEnabled());
        AppContext.run(() -> {
            listeners.notifyListeners(l -> l.onSdkInitStart(countryCode));
            listeners.notifyListeners(l -> l.onSdkInitComplete(countryCode));
        });
    }

    public void addAdManagerListener(DGAdManagerListener listener) {
        listeners.addListener(listener);
    }

    public void addAdRevenueListener(AdRevenueListener listener) {
        revenueListeners.addListener(listener);
    }

    /**
     * Test read-back: the country code of the settings init was given; null before init.
     */
    public String getCountryCode() {
        DGAdSettings current = settings;
        return current == null ? null : current.getCountryCode();
    }

    /**
     * Test entry point: the ad is displayed.
     */
    public void showAd(DGAdInfo adInfo) {
        Log.i(TAG, "showAd " + adInfo.getAdType() + " " + adInfo.getUnitId());
        AppContext.run(() -> {
            if (adInfo.getAdType() == DGAdType.RewardedVideo) {
                addOne("rewardedVideo_all_count");
            } else if (adInfo.getAdType() == DGAdType.Interstitial) {
                addOne("interstitial_all_count");
            }
            listeners.notifyListeners(l -> l.onAdDisplayed(adInfo));
        });
    }

    /**
     * Test entry point: the user clicks the ad.
     */
    public void clickAd(DGAdInfo adInfo) {
        Log.i(TAG, "clickAd " + adInfo.getAdType() + " " + adInfo.getUnitId());
        AppContext.run(() -> listeners.notifyListeners(l -> l.onAdClicked(adInfo)));
    }

    /**
     * Test entry point: the ad grants the user a reward.
     */
    public void rewardUser(DGAdInfo adInfo, DGAdReward reward) {
        Log.i(TAG, "rewardUser " + adInfo.getAdType() + " " + adInfo.getUnitId() + " " + reward);
        AppContext.run(() -> listeners.notifyListeners(l -> l.onUserRewarded(adInfo, reward)));
    }

    /**
     * Test entry point: the ad is closed.
     */
    public void hideAd(DGAdInfo adInfo) {
        Log.i(TAG, "hideAd " + adInfo.getAdType() + " " + adInfo.getUnitId());
        AppContext.run(() -> listeners.notifyListeners(l -> l.onAdHidden(adInfo)));
    }

    /**
     * Test entry point: the ad's revenue (set on the DGAdInfo) is paid.
     */
    public void payRevenue(DGAdInfo adInfo) {
        Log.i(TAG, "payRevenue " + adInfo.getAdType() + " " + adInfo.getUnitId() + " revenue=" + adInfo.getRevenue());
        AppContext.run(() -> revenueListeners.notifyListeners(l -> l.onAdRevenuePaid(adInfo)));
    }

    private static void addOne(String key) {
        UserPrefs.setIntegerForKey(key, UserPrefs.getIntegerForKey(key, 0) + 1);
    }

    public interface AdRevenueListener {
        void onAdRevenuePaid(DGAdInfo adInfo);
    }
}
