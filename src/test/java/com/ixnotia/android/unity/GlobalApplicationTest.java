/*
 * Robolectric tests of GlobalApplication as the running application. They cover its startup (SDK
 * setup, app_create, notification channel config, permission relay and start count), the process
 * check in onCreateBody, configuration diffs tracked as app_config_changed, and low-memory and
 * trim events. Results are read from the analytics records of this install, from the log, and from
 * the statistics that UnitySta keeps in user prefs. Records can arrive after the call that caused
 * them, so the tests either await a named event or call flushTa before counting.
 */
package com.ixnotia.android.unity;

import static com.ixnotia.android.TestSupport.awaitEvent;
import static com.ixnotia.android.TestSupport.received;
import static com.ixnotia.android.TestSupport.unityMessages;
import static com.ixnotia.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Process;

import com.cocos2d.melteno.template.GameToolkit;
import com.melteno.common.AppContext;
import com.melteno.sdk.TA;
import com.zenbevio.melteno.Permissions;
import com.zenbevio.melteno.UnityGame;
import com.zenbevio.melteno.UnitySta;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GlobalApplicationTest {
    /**
     * Robolectric has created the application, and run its startup, before each test. The cast
     * fails if that application isn't a GlobalApplication.
     */
    private final GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();

    @Test
    public void appStartInMainProcessSetsUpSdksAndTracksAppCreate() {
        // app_create may arrive after startup returns, so it is awaited, for up to ten seconds.
        assertNotNull(awaitEvent("app_create"));
        assertNotNull(TA.getDistinctId());
        assertEquals("jigsaw_default", app.getString(GameToolkit.getNotificationDataConfig().getChannelId()));
        assertEquals("Daily puzzles", app.getString(GameToolkit.getNotificationDataConfig().getChannelName()));
        // DGEventTracking.trackSdk writes these lines only when a setup step finished without
        // throwing.
        assertTrue(logged("DGEventTracking", "sdk growth done"));
        assertTrue(logged("DGEventTracking", "sdk google_review done"));
        assertTrue(UnityGame.isGameActivity(Robolectric.buildActivity(UnityPlayerActivity.class).get()));
        // Calling the static relay directly shows that startup registered a listener that forwards
        // results to Unity.
        Permissions.onRequestPermissionsResult(7, new String[]{"p"}, new int[]{0});
        assertTrue(unityMessages("onRequestPermissionsResult").contains(
                "{\"request_code\":7,\"permissions\":[\"p\"],\"grant_results\":[0]}"));
        // Exactly 1 means startup counted one start in this test.
        assertEquals(1, UnitySta.getAppOpenTimesDaily());
    }

    @Test
    public void onlyTheMainProcessOrAnUnnamedOneRunsTheAppSetup() {
        awaitEvent("app_create");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // A single running process with this pid and the name of the package plus ":remote" makes
        // this process look like a secondary one.
        shadowOf(am).setProcesses(Collections.singletonList(
                new RunningAppProcessInfo(app.getPackageName() + ":remote", Process.myPid(), null)));
        GlobalApplication.onCreateBody(app);
        // AppContext is still set up in the secondary process, while the start count and
        // app_create are skipped.
        assertSame(app, AppContext.getContext());
        assertEquals(1, UnitySta.getAppOpenTimesDaily());
        // A fresh probe is tracked after the call and awaited, giving any stray app_create time to
        // show up before counting.
        flushTa();
        assertEquals(1, received("track", "app_create").size());

        // With no process list the name comes back empty, which counts as the main process. Setup
        // runs again, giving a count of 2 and a second app_create.
        shadowOf(am).setProcesses(Collections.emptyList());
        GlobalApplication.onCreateBody(app);
        assertEquals(2, UnitySta.getAppOpenTimesDaily());
        waitFor("second app_create", () -> received("track", "app_create").size() == 2);
    }

    @Test
    public void configurationChangeTracksTheDiffFromTheLastConfiguration() throws Exception {
        Configuration before = app.getResources().getConfiguration();
        Configuration next = new Configuration(before);
        // Orientation 1 is portrait and 2 is landscape, and it flips to whichever one it isn't
        // now.
        next.orientation = before.orientation == 2 ? 1 : 2;
        next.screenWidthDp = before.screenWidthDp + 100;
        app.onConfigurationChanged(next);
        // Only changed fields appear, each written as name:old->new and joined by ';' in a fixed
        // order, with orientation before screenWidthDp.
        assertEquals("orientation:" + before.orientation + "->" + next.orientation
                        + ";screenWidthDp:" + before.screenWidthDp + "->" + next.screenWidthDp,
                awaitEvent("app_config_changed").getString("change_info"));

        // The second change is diffed against next, not against before, so only the height shows.
        int height = next.screenHeightDp;
        next.screenHeightDp = height + 50;
        app.onConfigurationChanged(next);
        waitFor("second change", () -> received("track", "app_config_changed").size() == 2);
        JSONObject second = received("track", "app_config_changed").get(1).getJSONObject("properties");
        assertEquals("screenHeightDp:" + height + "->" + (height + 50), second.getString("change_info"));

        // Starting from null, every compared field is reported, ten of them, each with "null" as
        // its old value.
        String fromNull = ConfigurationChangeLogger.buildDiff(null, next);
        assertEquals(10, fromNull.split(";").length);
        assertTrue(fromNull.startsWith("orientation:null->" + next.orientation + ";screenWidthDp:null->"));
        // An equal copy gives an empty diff.
        assertEquals("", ConfigurationChangeLogger.buildDiff(next, new Configuration(next)));
    }

    @Test
    public void lowMemoryAndTheFiveListedTrimLevelsAreTracked() throws Exception {
        app.onLowMemory();
        // Seven levels are sent but only five are tracked. RUNNING_MODERATE (5) and BACKGROUND
        // (40) are skipped, leaving 10, 15, 20, 60 and 80.
        int[] levels = {ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN,
                ComponentCallbacks2.TRIM_MEMORY_BACKGROUND, ComponentCallbacks2.TRIM_MEMORY_MODERATE,
                ComponentCallbacks2.TRIM_MEMORY_COMPLETE};
        for (int level : levels) {
            app.onTrimMemory(level);
        }
        // Flushing first ensures all seven trim calls and the low-memory call have been handled
        // before the counts are taken.
        flushTa();
        assertEquals(1, received("track", "app_low_memory").size());
        Set<Integer> tracked = new HashSet<>();
        assertEquals(5, received("track", "app_trim_memory").size());
        for (JSONObject record : received("track", "app_trim_memory")) {
            tracked.add(record.getJSONObject("properties").getInt("tension_level"));
        }
        assertEquals(new HashSet<>(Arrays.asList(10, 15, 20, 60, 80)), tracked);
    }

    private static boolean logged(String tag, String text) {
        // contains, not equality, because the logged line also carries the elapsed time.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(i -> i.msg.contains(text));
    }

    private static void flushTa() {
        // nanoTime makes the event name unique, so an earlier probe can't satisfy the wait.
        String probe = "probe_" + System.nanoTime();
        TA.track(probe, null);
        awaitEvent(probe);
    }
}
