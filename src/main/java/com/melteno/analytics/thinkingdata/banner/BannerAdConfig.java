/*
 * Two values set through setters that return this, so a whole config can be built in one
 * expression such as new BannerAdConfig().setNeedTrackWithBack(true).
 */
package com.melteno.analytics.thinkingdata.banner;

/**
 * Banner revenue settings, kept on the ThinkingDataConfig.
 */
public class BannerAdConfig {
    private boolean needTrackWithBack;
    private String timeWindows;

    public BannerAdConfig setNeedTrackWithBack(boolean needTrackWithBack) {
        this.needTrackWithBack = needTrackWithBack;
        return this;
    }

    public BannerAdConfig setTimeWindows(String timeWindows) {
        this.timeWindows = timeWindows;
        return this;
    }
}
