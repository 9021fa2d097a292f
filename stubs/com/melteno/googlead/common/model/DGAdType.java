/*
 * Stand-in for the ad service's ad type (com.melteno.googlead.common.model), which can't be had
 * here.
 */
package com.melteno.googlead.common.model;

public enum DGAdType {
    RewardedVideo,
    Interstitial,
    Banner;

    /**
     * Rewarded videos and interstitials cover the screen; banners do not.
     */
    public boolean isFullScreenAd() {
        return this == RewardedVideo || this == Interstitial;
    }
}
