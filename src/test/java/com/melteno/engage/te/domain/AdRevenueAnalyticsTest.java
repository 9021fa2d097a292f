/*
 * Tests AdRevenueAnalytics against the shared ad mediation manager and the TeInfo singleton. Ad
 * shows and paid revenue fed through DGAdMediationManager must land in per-day counters stored in
 * TeUserPrefs. A full-screen show must re-run the AB-test activation check, so an experiment gated
 * on last week's full-screen count enters its group. The second test seeds the stored day maps
 * directly and checks the seven-day sums and the pruned maps written back on reload. Both tests
 * depend on singleton state, so the experiment template is cleared after each one.
 */
package com.melteno.engage.te.domain;

import static com.ixnotia.android.TestSupport.received;
import static com.ixnotia.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melteno.engage.te.model.TEABtestConfig;
import com.melteno.engage.te.util.CommonUtils;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdMedian;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdRevenueAnalyticsTest {
    /**
     * Seconds per day; stored day keys are epoch-second timestamps, so day offsets are multiples
     * of this.
     */
    private static final long DAY = 86400;

    @After
    public void forgetExperiment() {
        // TeInfo is a singleton, so without this the tpl_ad_interval config would still be present
        // in the next test.
        TeInfo.getInstance().cleanABTest("tpl_ad_interval");
    }

    @Test
    public void fullScreenDisplaysAreCountedPerDayAndRerunTheActivationCheck() {
        ABTestHelper.TEInit("player-1");
        ABTestHelper.TEAddAdListener();
        // The listener is registered twice; the counts of 2 and 1 asserted below hold only if the
        // repeat adds no second counting listener.
        ABTestHelper.TEAddAdListener();
        TeInfo te = TeInfo.getInstance();
        // Activation needs lastweek_fs_watch_num of at least 1, with -1 as an open upper bound, so
        // nothing can activate before an interstitial or rewarded video is shown.
        te.setABTestConfig(new Gson().fromJson("{\"id\":\"abt_ad_interval\",\"experimentTplId\":\"tpl_ad_interval\","
                + "\"activateMod\":1,\"timeDuration\":5,\"activateConditions\":{\"lastweek_fs_watch_num\":[1,-1]}}",
                TEABtestConfig.class));
        te.setClientActivateData(new TeActivateData());
        assertFalse(te.getServerActivateData("tpl_ad_interval").getIsActivating());

        AdRevenueAnalytics ads = AdRevenueAnalytics.getInstance();
        show(DGAdType.Banner);
        // Banners feed neither the full-screen count nor the rewarded-video count.
        assertEquals(0, ads.getAdWeekFSCount() + ads.getAdWeekRVCount());
        show(DGAdType.Interstitial);
        show(DGAdType.Interstitial);
        show(DGAdType.RewardedVideo);
        assertEquals(2, ads.getAdWeekFSCount());
        assertEquals(1, ads.getAdWeekRVCount());
        Map<Long, Integer> stored = TeUserPrefs.getInstance().getMap("adInterstitialWeekCount",
                new TypeToken<Map<Long, Integer>>() {}.getType());
        // Only interstitials go into this map, under today's UTC day key, hence the single value
        // 2.
        assertEquals(Map.of(CommonUtils.getUtcTimestampAtDayPrecision(), 2), stored);

        DGAdMediationManager.INSTANCE.payRevenue(ad(DGAdType.RewardedVideo).setRevenue(0.5));
        DGAdMediationManager.INSTANCE.payRevenue(ad(DGAdType.Banner).setRevenue(0.25));
        // Revenue is summed over every ad type, banner included: 0.5 + 0.25 = 0.75.
        assertEquals(0.75f, ads.getRevenueWeekAmount(), 1e-4);

        // The enter_group event arrives asynchronously, so poll for it before asserting; once the
        // group is entered the activating flag is cleared again.
        waitFor("activation", () -> enterGroup() != null);
        assertTrue(enterGroup().optBoolean("result"));
        assertFalse(te.getServerActivateData("tpl_ad_interval").getIsActivating());
    }

    @Test
    public void weeklySumsCountSevenDaysAndPruneOlderThanFifteen() {
        long today = CommonUtils.getUtcTimestampAtDayPrecision();
        Map<Long, Integer> counts = new HashMap<>();
        Map<Long, Float> revenue = new HashMap<>();
        // Offset -1 is tomorrow. Each entry gets a distinct bit (1, 2, 4, 8, 16, 32), so a sum
        // shows exactly which days were counted.
        long[] daysAgo = {-1, 0, 6, 7, 15, 16};
        for (int i = 0; i < daysAgo.length; i++) {
            counts.put(today - daysAgo[i] * DAY, 1 << i);
            revenue.put(today - daysAgo[i] * DAY, (float) (1 << i));
        }
        TeUserPrefs.getInstance().putMap("adVideoWeekCount", counts);
        TeUserPrefs.getInstance().putMap("revenueWeekAmount", revenue);
        AdRevenueAnalytics ads = AdRevenueAnalytics.getInstance();
        ads.getDataFromPrefs();

        // Only days 0 and 6 (bits 2 and 4) fall in the week; tomorrow and day 7 are left out.
        assertEquals(2 + 4, ads.getAdWeekRVCount());
        assertEquals(2 + 4, ads.getRevenueWeekAmount(), 1e-4);
        // No interstitial entries were seeded in this test.
        assertEquals(0, ads.getAdWeekFSCount());
        // The reload must rewrite both maps without the day-16 entry while keeping day 15 and
        // tomorrow.
        counts.remove(today - 16 * DAY);
        revenue.remove(today - 16 * DAY);
        assertEquals(counts, TeUserPrefs.getInstance().getMap("adVideoWeekCount",
                new TypeToken<Map<Long, Integer>>() {}.getType()));
        assertEquals(revenue, TeUserPrefs.getInstance().getMap("revenueWeekAmount",
                new TypeToken<Map<Long, Float>>() {}.getType()));
    }

    private static void show(DGAdType type) {
        DGAdMediationManager.INSTANCE.showAd(ad(type));
    }

    private static DGAdInfo ad(DGAdType type) {
        return new DGAdInfo(type, "unit-" + type, DGAdPlatform.AdMob, "net-" + type, DGAdMedian.Max);
    }

    /**
     * Returns the properties of the first tracked enter_group event for tpl_ad_interval, or null
     * while none has arrived.
     */
    private static JSONObject enterGroup() {
        for (JSONObject record : received("track", "enter_group")) {
            JSONObject props = record.optJSONObject("properties");
            if ("tpl_ad_interval".equals(props.optString("template_id"))) {
                return props;
            }
        }
        return null;
    }
}
