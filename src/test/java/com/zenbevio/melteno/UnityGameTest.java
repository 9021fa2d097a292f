/*
 * Checks UnityGame's static callbacks and lifecycle flags under Robolectric. The first test
 * registers a Listener and a ListenerEx, drives game events and level calls, and compares every
 * callback in one ordered list. The second steps a UnityPlayerActivity through pause, stop,
 * restart and resume, with user clicks at different points, and checks isAppDidStop and
 * isAppPausedByUser.
 */
package com.zenbevio.melteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnotia.android.unity.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityGameTest {

    @Test
    public void gameCallsReachListeners() {
        // Both listener kinds write into this one list, so the order across them can be checked.
        List<String> got = new ArrayList<>();
        UnityGame.Listener listener = new UnityGame.Listener() {
            public void onGameEvent(String id, String attributes) { got.add("event " + id + " " + attributes); }
            public void onUserLevelDidChange(int level) { got.add("user " + level); }
            public void onGameLevelDidChange(int victories) { got.add("victory " + victories); }
            public void onGameAccountDidChange(String id) { }
        };
        UnityGame.ListenerEx levels = new UnityGame.ListenerEx() {
            public void onLevelStart(int level) { got.add("start " + level); }
            public void onLevelExit(int level) { got.add("exit " + level); }
            public void onLevelComplete(int level) { got.add("complete " + level); }
            public void onLevelFail(int level) { got.add("fail " + level); }
        };
        // These registrations are static, so the finally block removes them and later tests don't
        // see them.
        UnityGame.addListener(listener);
        UnityGame.listenerExs.addListener(levels);
        try {
            UnityGame.onGameEvent("e1");
            UnityGame.onGameEvent("e2", "x");
            UnityGame.onUserLevel(9);
            // The expected list shows the victory count is reported only when it changes. Here
            // victory 5 comes before start 3, onExitLevel with 5 adds nothing, and the second
            // onLevelEnd with 6 gives only fail 5.
            UnityGame.onPlayLevel(3, 5, null);
            UnityGame.onExitLevel(3, 5, null);
            UnityGame.onLevelEnd(4, true, 6, null);
            UnityGame.onLevelEnd(5, false, 6, null);
        } finally {
            UnityGame.removeListener(listener);
            UnityGame.listenerExs.removeListener(levels);
        }
        assertEquals(Arrays.asList("event e1 null", "event e2 x", "user 9", "victory 5", "start 3", "exit 3",
                "victory 6", "complete 4", "fail 5"), got);
        assertEquals(6, UnityGame.getVictoryCount());
    }

    @Test
    public void stopWithoutClickIsPausedByUserAndClickMarksTheNextStop() throws Exception {
        // Resets the private static nActivity to 0 by reflection, so earlier tests leave no state
        // behind.
        Field started = UnityGame.class.getDeclaredField("nActivity");
        started.setAccessible(true);
        started.setInt(null, 0);
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        assertFalse(UnityGame.isAppDidStop());
        // This click comes before pause, so the stop that follows still counts as paused by the
        // user.
        UnityGame.onUserClickAction();
        game.pause().stop();
        assertTrue(UnityGame.isAppDidStop());
        assertTrue(UnityGame.isAppPausedByUser());
        // A click after the stop clears the paused-by-user flag.
        UnityGame.onUserClickAction();
        assertFalse(UnityGame.isAppPausedByUser());

        game.restart().resume();
        assertFalse(UnityGame.isAppDidStop());
        game.pause();
        // A click between pause and stop keeps this stop from counting as paused by the user.
        UnityGame.onUserClickAction();
        game.stop();
        assertTrue(UnityGame.isAppDidStop());
        assertFalse(UnityGame.isAppPausedByUser());
        game.destroy();
    }
}
