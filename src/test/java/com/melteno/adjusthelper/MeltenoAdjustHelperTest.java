/*
 * Checks what happens when an Adjust attribution arrives after the game has started: the
 * attribution and ab_code data sent to Unity, the Firebase user properties, the TA user_set, and
 * MeltenoGameShow's interstitial cache and flag. report builds an attribution, delivers it with
 * Adjust.setAttribution and idles the main looper so the handling finishes before the asserts. Two
 * more tests use reflection to reach private members and run the post-init step and the daily-open
 * event directly.
 */
package com.melteno.adjusthelper;

import static com.ixnotia.android.TestSupport.received;
import static com.ixnotia.android.TestSupport.unityMessages;
import static com.ixnotia.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.degoo.diguogameshow.MeltenoGameShow;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.melteno.sdk.TA;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UnitySta;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeltenoAdjustHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void campaignAttributionReachesUnityFirebaseTaAndGameShow() throws Exception {
        // Starts the activity and waits for remote config, whose local_cb_interstitial setting
        // decides whether an interstitial is cached.
        startGameShowWithRemoteConfig();
        int cached = MeltenoGameShow.getCacheInterstitialCount();
        // The network name is unique to this test, so an older attribution or user_set record
        // cannot match it.
        String network = "Net" + System.nanoTime();
        report(network, "grp_tta2", "cr_build57");

        JSONObject attribution = null;
        // Keeps the data of the last attribution message, in case more than one was sent.
        for (String message : unityMessages("onDataDidChange")) {
            JSONObject json = new JSONObject(message);
            if (json.getString("key").equals("attribution")) {
                attribution = json.getJSONObject("data");
            }
        }
        assertEquals(network, attribution.getString("network"));
        assertEquals("grp_tta2", attribution.getString("adgroup"));
        assertEquals("cr_build57", attribution.getString("creative"));
        // As the assertion fixes it, adgroup grp_tta2 and creative cr_build57 give ab_code 2 and
        // build_code 57.
        assertEquals("{\"ab_code\":2,\"build_code\":57}", lastAbCode(0));
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(app);
        assertEquals(network, firebase.getUserProperty("network"));
        assertEquals(network, firebase.getUserProperty("network_name"));
        assertEquals("camp", firebase.getUserProperty("campaign_id"));
        assertEquals("grp_tta2", firebase.getUserProperty("adgroup"));
        // The TA profile update is sent asynchronously, so it is polled for and not asserted at
        // once.
        waitFor("TA attribution", () -> received("user_set", null).stream()
                .anyMatch(r -> network.equals(r.optJSONObject("properties").optString("network"))));
        assertEquals(network, MeltenoGameShow.getPending("network"));
        assertEquals(cached + 1, MeltenoGameShow.getCacheInterstitialCount());
    }

    @Test
    public void attributionBranchesForDebugReleaseOrganicAndCampaign() throws Exception {
        startGameShowWithRemoteConfig();
        MeltenoGameShow.setInterstitialEnable(true);
        int cached = MeltenoGameShow.getCacheInterstitialCount();
        // Messages before this index come from earlier reports and are skipped by lastAbCode.
        int mark = unityMessages("onDataDidChange").size();
        report("Organic", null, null);
        // An organic install with no adgroup or creative gives ab_code 0 and build_code 0, turns
        // interstitials off and caches none.
        assertEquals("{\"ab_code\":0,\"build_code\":0}", lastAbCode(mark));
        assertFalse(MeltenoGameShow.isInterstitialEnable());
        assertEquals(cached, MeltenoGameShow.getCacheInterstitialCount());

        // With local_cb_interstitial off, a campaign still gets its codes (tta1 and build9 give 1
        // and 9), but nothing is cached and the flag stays on.
        UserPrefs.setStringForKey("remote_config", "{\"game_function_setting\":{\"local_cb_interstitial\":false}}");
        MeltenoGameShow.setInterstitialEnable(true);
        mark = unityMessages("onDataDidChange").size();
        report("Net" + System.nanoTime(), "g", "tta1_build9");
        assertEquals("{\"ab_code\":1,\"build_code\":9}", lastAbCode(mark));
        assertEquals(cached, MeltenoGameShow.getCacheInterstitialCount());
        assertTrue(MeltenoGameShow.isInterstitialEnable());

        UserPrefs.setStringForKey("remote_config", "{\"game_function_setting\":{\"local_cb_interstitial\":true}}");
        // After this re-init with true and build code 53, an organic report gives build_code 53
        // and an ab_code only bounded to 0 through 2.
        AppContext.init(app, UnityPlayerActivity.class.getName(), true, "1.4.3", 53);
        mark = unityMessages("onDataDidChange").size();
        report("organic", "", null);
        JSONObject code = new JSONObject(lastAbCode(mark));
        assertEquals(53, code.getInt("build_code"));
        assertTrue(code.getInt("ab_code") >= 0 && code.getInt("ab_code") <= 2);
        // With local_cb_interstitial on, this report caches one interstitial and leaves the flag
        // on.
        assertEquals(cached + 1, MeltenoGameShow.getCacheInterstitialCount());
        assertTrue(MeltenoGameShow.isInterstitialEnable());
    }

    @Test
    public void afterInitTaDistinctIdIsASessionParameterAndDailyOpenIsTracked() throws Exception {
        // postInit is private, so it is called through reflection on the INSTANCE singleton.
        Method postInit = MeltenoAdjustHelper.class.getDeclaredMethod("postInit");
        postInit.setAccessible(true);
        postInit.invoke(MeltenoAdjustHelper.INSTANCE);
        assertNotNull(TA.getDistinctId());
        // The TA distinct id must reach Adjust as the ta_distinct_id session callback parameter.
        assertEquals(TA.getDistinctId(), Adjust.getSessionCallbackParameters().get("ta_distinct_id"));
        AdjustEvent dailyOpen = Adjust.getTrackedEvents().stream()
                .filter(e -> e.getEventToken().equals("dly0pn")).findFirst().orElse(null);
        assertNotNull(dailyOpen);
        assertNotNull(dailyOpen.getRevenue());
        assertEquals("USD", dailyOpen.getCurrency());
    }

    @Test
    public void dailyOpenIsSentOncePerDayWithTheAdRevenue() throws Exception {
        // Reaches the private impl object inside UnityAdjust and its private trackDailyOpen
        // method.
        Field impl = UnityAdjust.class.getDeclaredField("impl");
        impl.setAccessible(true);
        Object adjust = impl.get(UnityAdjust.getInstance());
        Method trackDailyOpen = adjust.getClass().getDeclaredMethod("trackDailyOpen");
        trackDailyOpen.setAccessible(true);
        // Clearing the stored day makes the first call below count as a new day.
        UserPrefs.setStringForKey("adjust_daily_open_day", "");
        UnitySta.addAdRevenue(1.25);
        int before = Adjust.getTrackedEvents().size();
        // A second call on the same day must track nothing, so the list grows by exactly one,
        // carrying the 1.25 added above.
        trackDailyOpen.invoke(adjust);
        trackDailyOpen.invoke(adjust);
        List<AdjustEvent> events = Adjust.getTrackedEvents();
        assertEquals(before + 1, events.size());
        AdjustEvent sent = events.get(before);
        assertEquals("dly0pn", sent.getEventToken());
        assertEquals(1.25, sent.getRevenue(), 0);
        assertEquals("USD", sent.getCurrency());
    }

    private static void startGameShowWithRemoteConfig() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        waitFor("remote config", () -> UserPrefs.getStringForKey("remote_config", null) != null);
        assertTrue(MeltenoGameShow.isInited());
    }

    /**
     * Every attribution gets a fresh adid; campaign is always camp, which is the campaign_id
     * property checked above.
     */
    private static void report(String network, String adgroup, String creative) {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.adid = "adid" + System.nanoTime();
        attribution.network = network;
        attribution.campaign = "camp";
        attribution.adgroup = adgroup;
        attribution.creative = creative;
        Adjust.setAttribution(attribution);
        // Runs what the attribution listener posted to the main thread, so the caller can assert
        // right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the data of the last ab_code message at or after index from, and fails when there is
     * none.
     */
    private static String lastAbCode(int from) throws Exception {
        List<String> codes = new ArrayList<>();
        List<String> messages = unityMessages("onDataDidChange");
        for (String message : messages.subList(from, messages.size())) {
            JSONObject json = new JSONObject(message);
            if (json.getString("key").equals("ab_code")) {
                codes.add(json.getJSONObject("data").toString());
            }
        }
        assertFalse(codes.isEmpty());
        return codes.get(codes.size() - 1);
    }
}
