/*
 * Entry points that feed ad revenue into the A/B test analytics and restore stored state before
 * any requests start.
 */
package com.melteno.engage.te.domain;

import com.melteno.google_ad_manager.DGAdMediationManager;

/**
 * The two calls the game makes to start the A/B test module.
 */
public class ABTestHelper {
    private static boolean adListenerAdded;

    /**
     * Counts full-screen ad displays and adds each paid ad revenue to the weekly amount. Only the
     * first call registers, so a recreated activity does not count each display twice.
     */
    public static synchronized void TEAddAdListener() {
        // The static flag is checked and set under the class lock, so a second call from any
        // thread returns before registering again.
        if (adListenerAdded) {
            return;
        }
        adListenerAdded = true;
        AdRevenueAnalytics.getInstance().addAdListener();
        // The revenue is narrowed to float before it is added to the weekly amount.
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
