/*
 * Chainable setters fill package-private fields that ThinkingData reads directly from the same
 * package. Nothing is checked or defaulted except rate, which starts at 1, so every install tracks
 * until setRate lowers it.
 */
package com.melteno.analytics.thinkingdata;

import com.melteno.analytics.thinkingdata.banner.BannerAdConfig;

/**
 * The settings of one ThinkingData instance; ThinkingData reads the fields.
 */
public class ThinkingDataConfig {
    String appId;
    String serverUrl;
    String bundleId;
    /**
     * Copied into every tracked event as app_open_time.
     */
    int appOpenTime;
    String countryCode;
    /**
     * Compared against the install's sample draw, and tracking needs draw < rate; for example,
     * 0.25 keeps about one install in four.
     */
    float rate = 1f;
    BannerAdConfig bannerAdConfig;

    public ThinkingDataConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public ThinkingDataConfig setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public ThinkingDataConfig setBundleId(String bundleId) {
        this.bundleId = bundleId;
        return this;
    }

    public ThinkingDataConfig setAppOpenTime(int appOpenTime) {
        this.appOpenTime = appOpenTime;
        return this;
    }

    public ThinkingDataConfig setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    /**
     * The share of installs that track, in [0, 1]; 1 when not set.
     */
    public ThinkingDataConfig setRate(float rate) {
        this.rate = rate;
        return this;
    }

    public ThinkingDataConfig setBannerAdConfig(BannerAdConfig bannerAdConfig) {
        this.bannerAdConfig = bannerAdConfig;
        return this;
    }
}
