/*
 * Drives UnityPlayerActivity through Robolectric and checks it from two sides: lines the host
 * writes to the Android log under the Unity tag and other tags, and events that reach the server
 * through TestSupport. Each test builds and sets up a fresh activity, then either calls host
 * methods directly or uses waitFor until asynchronous work such as the IP lookup, remote config or
 * consent dialog has shown up. Meta-data and UserPrefs are changed before building the activity
 * that must read the new values.
 */
package com.ixnotia.android.unity;

import static com.ixnotia.android.TestSupport.awaitEvent;
import static com.ixnotia.android.TestSupport.received;
import static com.ixnotia.android.TestSupport.server;
import static com.ixnotia.android.TestSupport.unityMessages;
import static com.ixnotia.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.melteno.baselink.BaseLinkHelper;
import com.melteno.common.UserPrefs;
import com.melteno.sdk.TA;
import com.zenbevio.melteno.UnitySta;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * The immersive flags the host must set on the player view whenever the window gains focus.
     */
    private static final int HIDDEN_UI = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hostForwardsLifecycleAndInputToUnityAndTracksActivityEvents() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();
        activity.onWindowFocusChanged(true);
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        // Flips the orientation: LANDSCAPE is 2 and PORTRAIT is 1, so 3 minus the current value
        // turns 1 into 2 and 2 into 1.
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE + Configuration.ORIENTATION_PORTRAIT - rotated.orientation;
        controller.configurationChange(rotated);
        // Getting the same instance back means the activity handled the change itself and was not
        // recreated.
        assertEquals(activity, controller.get());
        Intent intent = new Intent("game.open");
        controller.newIntent(intent);
        assertEquals(intent, activity.getIntent());
        // KEYCODE_A is 29, which is why the log is matched against onKeyDown 29 and onKeyUp 29.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // An ACTION_MULTIPLE event with repeat count 3, expected to reach Unity as injectEvent.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_B, 3));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0));
        // The restart between the two stops makes the restart callback run, so its TA event can be
        // awaited below.
        controller.pause().stop().restart().stop().destroy();

        List<String> log = unityLog();
        // Each entry is only a prefix, so details after it in the message do not matter, and the
        // order of calls is not checked.
        for (String call : new String[]{"UnityPlayer created", "onStart", "onResume", "windowFocusChanged true",
                "configurationChanged", "newIntent Intent { act=game.open", "onKeyDown 29", "onKeyUp 29",
                "injectEvent", "onTouchEvent ACTION_DOWN", "onGenericMotionEvent ACTION_HOVER_MOVE",
                "onPause", "onStop", "destroy"}) {
            assertTrue(call, log.stream().anyMatch(m -> m.startsWith(call)));
        }
        // Each lifecycle step must also produce a game_activity_ event on the server; awaitEvent
        // waits for each one.
        for (String event : new String[]{"create", "start", "resume", "pause", "stop", "restart", "destroy"}) {
            awaitEvent("game_activity_" + event);
        }
    }

    @Test
    public void focusHidesSystemUiMultipleKeysGoStraightToUnityAndUnloadMovesTaskBack() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        View player = activity.mUnityPlayer;
        assertEquals(HIDDEN_UI, player.getSystemUiVisibility());
        // Clearing the flags and then losing focus shows that they are only reapplied when focus
        // is gained.
        player.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(false);
        assertEquals(0, player.getSystemUiVisibility());
        activity.onWindowFocusChanged(true);
        assertEquals(HIDDEN_UI, player.getSystemUiVisibility());

        // Only lines logged after this point count, so the multiple-key event must add exactly one
        // Unity line, the injectEvent, and no onKeyDown.
        int before = unityLog().size();
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_B, 3));
        List<String> log = unityLog().subList(before, unityLog().size());
        assertEquals(1, log.size());
        assertTrue(log.get(0).startsWith("injectEvent"));

        // Unloading Unity sends the task to the back and keeps the activity alive instead of
        // finishing it.
        activity.onUnityPlayerUnloaded();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void memoryPressureFreesUnityOnCriticalAndReportsTheFiveLevels() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // TRIM_MEMORY_RUNNING_CRITICAL is 15, and it is the only level that makes the host call
        // lowMemory; the unchanged count after the loop shows that.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(1, lowMemoryCalls());
        for (int level : new int[]{5, 10, 20, 40, 60, 80}) {
            activity.onTrimMemory(level);
        }
        assertEquals(1, lowMemoryCalls());
        // Of 15 and then 5, 10, 20, 40, 60 and 80, Unity hears only 15, 10, 20, 60 and 80, so
        // levels 5 and 40 are not passed on.
        assertEquals(List.of("15", "10", "20", "60", "80"), unityMessages("onTrimMemory"));
        activity.onLowMemory();
        assertEquals(2, lowMemoryCalls());
    }

    @Test
    public void adsStartWithTheLookedUpCountryAfterIpAndComplete() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        waitFor("ads start", () -> adsStartedWith("US") == 1);
        assertEquals("US", UnitySta.getCountryCode());
        assertTrue(logged("ToolKitHelper", "init country=US"));
        assertTrue(logged("TaichiHelper", "init country=US"));
    }

    @Test
    public void failedLookupStartsNoAdsAndCompleteThenIpStartsThemOnce() {
        // Pointing the lookup URL at /none in place of /ip makes the lookup fail; the activity
        // built next reads the changed meta-data.
        metaData().putString("com.melteno.ip.url", metaData().getString("com.melteno.ip.url").replace("/ip", "/none"));
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        waitFor("failed lookup", () -> logged("GameActivity", "ip lookup failed"));
        // Remote config completing without an IP must not start ads, so the ad manager logs
        // nothing.
        activity.onComplete(false, false);
        assertEquals(0, ShadowLog.getLogsForTag("DGAdMediationManager").size());
        // Calling onIP twice checks that ads start only once, with the country passed in here.
        activity.onIP("5.6.7.8", "DE", true);
        activity.onIP("5.6.7.8", "DE", true);
        assertEquals(1, adsStartedWith("DE"));
        assertEquals("DE", UnitySta.getCountryCode());
        // Each helper logs twice on this path; the count is pinned so a change in how often they
        // are started shows up here.
        assertEquals(2, ShadowLog.getLogsForTag("ToolKitHelper").size());
        assertEquals(2, ShadowLog.getLogsForTag("TaichiHelper").size());
    }

    @Test
    public void remoteConfigWithCmpOnShowsConsentDialogAndTracksChoice() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        AlertDialog dialog = awaitDialog(null);
        assertEquals("first", awaitEvent("android_cmp_show").getString("show_order"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("consent", awaitEvent("android_cmp_choice").getString("android_cmp_choice"));
    }

    @Test
    public void consentDialogShownAgainIsLaterAndRefusalIsNotConsent() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        AlertDialog first = awaitDialog(null);
        // Dismissing without pressing a button records no choice, and the next activity shows the
        // dialog again.
        first.dismiss();
        awaitEvent("android_cmp_show");
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Waiting for a dialog other than the first makes sure the second activity's own dialog is
        // the one clicked.
        AlertDialog second = awaitDialog(first);
        waitFor("later", () -> received("track", "android_cmp_show").stream()
                .anyMatch(r -> r.optJSONObject("properties").optString("show_order").equals("later")));
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("notConsent", awaitEvent("android_cmp_choice").getString("android_cmp_choice"));
    }

    @Test
    public void taEventsAreForwardedToBaseLink() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The name is unique to this run, so events from other tests cannot match it.
        String event = "bl_probe_" + System.nanoTime();
        TA.track(event, new JSONObject().put("k", 1));
        waitFor("BaseLink " + event, () -> server().baseLinkEvents().stream().anyMatch(e ->
                e.optString("event").equals(event) && e.optString("app_id").equals("jigsaw_sta")
                        && e.optJSONObject("properties").optInt("k") == 1));
    }

    @Test
    public void baseLinkForwardingOffBySettingOrMissingMetaData() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Forwarding depends on the stored remote config, so the test first waits until it has
        // been saved.
        waitFor("remote config", () -> UserPrefs.getStringForKey("remote_config", null) != null);
        int copies = baseLinkCopies();
        assertTrue(copies >= 1);
        // With the forwarding setting turned off, a new activity must add no forwarding listener.
        UserPrefs.setStringForKey("remote_config", "{\"game_function_setting\":{\"baselink_taforward_enable\":false}}");
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        assertEquals(copies, baseLinkCopies());
        // An empty config brings the setting back to its default, which leaves only the missing
        // sign key to stop forwarding.
        UserPrefs.setStringForKey("remote_config", "{}");
        metaData().remove("BaseLink_Sign_key");
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        assertEquals(copies, baseLinkCopies());
    }

    @Test
    public void defaultNotificationChannelExistsAfterCreate() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals("Daily puzzles", manager.getNotificationChannel("jigsaw_default").getName().toString());
    }

    private static List<String> unityLog() {
        return ShadowLog.getLogsForTag("Unity").stream().map(i -> i.msg).collect(Collectors.toList());
    }

    private static long lowMemoryCalls() {
        return unityLog().stream().filter("lowMemory"::equals).count();
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(i -> i.msg.contains(text));
    }

    private static long adsStartedWith(String country) {
        return ShadowLog.getLogsForTag("DGAdMediationManager").stream()
                .filter(i -> i.msg.startsWith("init activity=UnityPlayerActivity country=" + country + " ")).count();
    }

    private Bundle metaData() {
        // Returns the live meta-data bundle of the installed package, so a change here is seen by
        // any later read in the same test.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    private static AlertDialog awaitDialog(Dialog previous) {
        // The latest dialog must be new and actually showing; otherwise an earlier, dismissed
        // dialog would also pass.
        waitFor("consent dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        assertNotSame(previous, ShadowDialog.getLatestDialog());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * How many times one TA event reaches BaseLink, i.e. how many forwarding listeners send to it.
     * BaseLink posts from one thread in order, so a sentinel sent after the event marks the end.
     */
    private static int baseLinkCopies() {
        String event = "bl_count_" + System.nanoTime();
        String sentinel = event + "_end";
        // The event goes through TA, so each forwarding listener sends one copy; the sentinel goes
        // to BaseLink directly and arrives only once.
        TA.track(event, null);
        BaseLinkHelper.controlTrack(sentinel, null);
        waitFor("BaseLink " + sentinel, () -> server().baseLinkEvents().stream()
                .anyMatch(e -> e.optString("event").equals(sentinel)));
        // The count is taken only after the sentinel has arrived, when every copy sent before it
        // is already in.
        return (int) server().baseLinkEvents().stream().filter(e -> e.optString("event").equals(event)).count();
    }
}
