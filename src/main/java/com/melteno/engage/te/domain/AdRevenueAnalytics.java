/*
 * Counts displayed full-screen ads and adds up ad revenue in per-day buckets, each keyed by a UTC
 * timestamp cut to day precision, and saves each map to TeUserPrefs under a fixed key.
 * getDataFromPrefs swaps in the stored maps, and addAdListener registers a mediation listener that
 * raises the rewarded-video or interstitial bucket when such an ad is displayed. The getters sum
 * recent buckets and prune stale ones. All of this state lives in one lazily created singleton,
 * and every count increment also runs TeInfo's activation check.
 */
package com.melteno.engage.te.domain;

import com.melteno.common.UserPrefs;
import com.melteno.engage.te.util.CommonUtils;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.listener.DGAdManagerListener;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The three maps are shared by the listener callback and the getters, so they must be the same
 * instance everywhere, which the singleton accessor below provides.
 */
public class AdRevenueAnalytics {
    private static AdRevenueAnalytics INSTANCE;
    /**
     * These keys are read from UserPrefs for lifetime totals with a default of 0, and nothing in
     * this class writes them.
     */
    public static final String kAllRvCount = "rewardedVideo_all_count";
    public static final String kAllFsCount = "interstitial_all_count";
    /**
     * Each key is a day-precision UTC timestamp and each value is the number of ads shown on that
     * day.
     */
    private Map<Long, Integer> adVideoWeekCount = new HashMap<>();
    private Map<Long, Integer> adInterstitialWeekCount = new HashMap<>();
    /**
     * Holds the revenue summed per day, keyed the same way as the count maps.
     */
    private Map<Long, Float> revenueWeekAmount = new HashMap<>();

    private final String TAG = "TEABTest";
    /**
     * The method is synchronized so that concurrent first calls cannot build two instances with
     * separate maps.
     */
    public static synchronized AdRevenueAnalytics getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AdRevenueAnalytics();
        }
        return INSTANCE;
    }

    /**
     * This replaces the in-memory maps with the stored ones, so any counts held only in memory are
     * lost, and it should run before anything is recorded or read. The TypeToken types keep the
     * Long keys and Integer/Float values through generic erasure when the maps are deserialized.
     */
    public void getDataFromPrefs() {
        Type weekCountType = new TypeToken<Map<Long, Integer>>() {
        }.getType();
        adVideoWeekCount = TeUserPrefs.getInstance().getMap("adVideoWeekCount", weekCountType);
        adInterstitialWeekCount = TeUserPrefs.getInstance().getMap("adInterstitialWeekCount", weekCountType);

        Type weekRevenueType = new TypeToken<Map<Long, Float>>() {
        }.getType();
        revenueWeekAmount = TeUserPrefs.getInstance().getMap("revenueWeekAmount", weekRevenueType);
    }

    public void addAdListener() {
        DGAdMediationManager.INSTANCE.addAdManagerListener(new DGAdManagerListener() {
            @Override
            public void onSdkInitStart(String s) {

            }

            @Override
            public void onSdkInitComplete(String s) {

            }

            @Override
            public void onAdStartLoad(DGAdType dgAdType, String s) {

            }

            @Override
            public void onAdLoaded(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onAdLoadFailed(String placementId, String error) {

            }

            @Override
            public void onAdDisplayFailed(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onAdDisplayed(DGAdInfo dgAdInfo) {
                // The null check keeps an ad with no type from causing an exception, and
                // full-screen types other than rewarded video and interstitial are ignored.
                if (dgAdInfo.getAdType() != null && dgAdInfo.getAdType().isFullScreenAd()) {
                    if (dgAdInfo.getAdType() == DGAdType.RewardedVideo) {
                        addAdWeekCount(adVideoWeekCount);
                        // The map is saved right after each increment so that the count survives a
                        // restart.
                        TeUserPrefs.getInstance().putMap("adVideoWeekCount", adVideoWeekCount);
                        CommonUtils.debugLog("视频广告周计数+1");
                    } else if (dgAdInfo.getAdType() == DGAdType.Interstitial) {
                        addAdWeekCount(adInterstitialWeekCount);
                        TeUserPrefs.getInstance().putMap("adInterstitialWeekCount", adInterstitialWeekCount);
                        CommonUtils.debugLog("插屏广告周计数+1");
                    }
                }
            }

            @Override
            public void onAdClicked(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onAdHidden(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onRewardedVideoStarted(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onRewardedVideoCompleted(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onUserRewarded(DGAdInfo dgAdInfo, DGAdReward dgAdReward) {

            }

            @Override
            public void onBidResponse(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onBidResponseFailure(DGAdInfo dgAdInfo) {

            }
        });
    }

    /**
     * This method changes the caller's map but does not save it, so the caller must save it. For
     * example, if today's bucket holds 2, it becomes 3, and a first ad of the day creates a bucket
     * holding 1.
     */
    public void addAdWeekCount(Map<Long, Integer> resource) {
        long currentUnixTimestamp = CommonUtils.getUtcTimestampAtDayPrecision();
        int weekCount = 0;
        // Checking the key first avoids unboxing a null Integer on the day's first ad.
        if (resource.containsKey(currentUnixTimestamp)) {
            weekCount = resource.get(currentUnixTimestamp);
        }
        weekCount++;
        resource.put(currentUnixTimestamp, weekCount);
        // The activation check runs after each increment so that it sees the new count.
        TeInfo.getInstance().checkActivateData();
    }

    public int getAdWeekRVCount() {
        return getAdWeekCount(adVideoWeekCount, "adVideoWeekCount");
    }

    public int getAdWeekFSCount() {
        return getAdWeekCount(adInterstitialWeekCount, "adInterstitialWeekCount");
    }

    public int getTotalRVCount() {
        return UserPrefs.getIntegerForKey(kAllRvCount, 0);
    }

    public int getTotalFSCount() {
        return UserPrefs.getIntegerForKey(kAllFsCount, 0);
    }

    // Sums the daily counts of the last 7 days and drops entries older than 15 days.
    private int getAdWeekCount(Map<Long, Integer> resource, String key) {
        int count = 0;
        // Stale keys are collected first and removed after the loop, because removing from the map
        // while iterating its entrySet would throw ConcurrentModificationException.
        List<Long> keysToRemove = new ArrayList<>();
        long currentUnixTimestamp = CommonUtils.getUtcTimestampAtDayPrecision();
        for (Map.Entry<Long, Integer> entry : resource.entrySet()) {
            long timestamp = entry.getKey();
            int dayCount = entry.getValue();
            // Buckets that pass the 7-day test add to the sum, while the 15-day test decides
            // removal on its own, so some buckets can be kept without being counted.
            if (CommonUtils.isWithinDays(currentUnixTimestamp, timestamp, 7)) {
                count += dayCount;
            }

            if (CommonUtils.isOlderThanDays(currentUnixTimestamp, timestamp, 15)) {
                keysToRemove.add(entry.getKey());
            }
        }
        // The map is written back only when pruning changed it, so a plain read does not write to
        // prefs.
        if (!keysToRemove.isEmpty()) {
            for (Long oldKey : keysToRemove) {
                resource.remove(oldKey);
            }
            // The key parameter must match the prefs key the map was loaded from, or the pruned
            // map would overwrite a different entry.
            TeUserPrefs.getInstance().putMap(key, resource);
        }
        return count;
    }

    /**
     * The amount is added to today's bucket and saved at once. For example, 0.5 and then 0.25 on
     * the same day leaves 0.75 in that bucket.
     */
    public void addRevenueWeekAmount(float amount) {
        long currentUnixTimestamp = CommonUtils.getUtcTimestampAtDayPrecision();
        float weekRevenueAmount = 0;
        if (revenueWeekAmount.containsKey(currentUnixTimestamp)) {
            weekRevenueAmount = revenueWeekAmount.get(currentUnixTimestamp);
        }
        weekRevenueAmount += amount;
        revenueWeekAmount.put(currentUnixTimestamp, weekRevenueAmount);
        TeUserPrefs.getInstance().putMap("revenueWeekAmount", revenueWeekAmount);
    }

    // Sums the daily revenue of the last 7 days and drops entries older than 15 days.
    public float getRevenueWeekAmount() {
        // This follows the same count, prune and save steps as getAdWeekCount, applied to the
        // revenue map.
        float amount = 0;
        List<Long> keysToRemove = new ArrayList<>();
        long currentUnixTimestamp = CommonUtils.getUtcTimestampAtDayPrecision();
        for (Map.Entry<Long, Float> entry : revenueWeekAmount.entrySet()) {
            long timestamp = entry.getKey();
            float revenueCount = entry.getValue();
            if (CommonUtils.isWithinDays(currentUnixTimestamp, timestamp, 7)) {
                amount += revenueCount;
            }

            if (CommonUtils.isOlderThanDays(currentUnixTimestamp, timestamp, 15)) {
                keysToRemove.add(entry.getKey());
            }
        }
        // Removal is deferred until after the loop for the same iteration reason as above, and the
        // map is saved only if something was dropped.
        if (!keysToRemove.isEmpty()) {
            for (Long oldKey : keysToRemove) {
                revenueWeekAmount.remove(oldKey);
            }
            TeUserPrefs.getInstance().putMap("revenueWeekAmount", revenueWeekAmount);
        }
        return amount;
    }

}
