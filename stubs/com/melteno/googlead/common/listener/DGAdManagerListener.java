/*
 * Stand-in for the ad service's listener interface (com.melteno.googlead.common.listener), which
 * can't be had here. The fourteen methods its implementers override.
 */
package com.melteno.googlead.common.listener;

import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;

public interface DGAdManagerListener {
    void onSdkInitStart(String s);

    void onSdkInitComplete(String s);

    void onAdStartLoad(DGAdType adType, String s);

    void onAdLoaded(DGAdInfo adInfo);

    void onAdLoadFailed(String placementId, String error);

    void onAdDisplayed(DGAdInfo adInfo);

    void onAdDisplayFailed(DGAdInfo adInfo);

    void onAdHidden(DGAdInfo adInfo);

    void onAdClicked(DGAdInfo adInfo);

    void onUserRewarded(DGAdInfo adInfo, DGAdReward adReward);

    void onRewardedVideoStarted(DGAdInfo adInfo);

    void onRewardedVideoCompleted(DGAdInfo adInfo);

    void onBidResponse(DGAdInfo adInfo);

    void onBidResponseFailure(DGAdInfo adInfo);
}
