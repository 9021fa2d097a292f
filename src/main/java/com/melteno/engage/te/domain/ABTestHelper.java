package com.melteno.engage.te.domain;

import com.melteno.google_ad_manager.DGAdMediationManager;

/**
 * The two calls the game makes to start the A/B test module.
 */
public class ABTestHelper {

    /**
     * Counts full-screen ad displays and adds each paid ad revenue to the weekly amount.
     */
    public static void TEAddAdListener() {
        AdRevenueAnalytics.getInstance().addAdListener();
        DGAdMediationManager.INSTANCE.addAdRevenueListener(info ->
                AdRevenueAnalytics.getInstance().addRevenueWeekAmount((float) info.getRevenue()));
    }

    /**
     * Loads the stored A/B test state, then sets the user id the requests are made for.
     */
    public static void TEInit(String userId) {
        TeInfo.getInstance().getInfoFromPrefs();
        TeTAData.getInstance().getDataFromPrefs();
        AdRevenueAnalytics.getInstance().getDataFromPrefs();
        TeInfo.getInstance().setUserId(userId);
    }
}
