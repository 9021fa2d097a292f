/*
 * Robolectric tests that game-side calls reach Unity as UnityMessenger messages, read back from
 * the log with unityMessages. The Facebook login, graph and friends results are checked both with
 * a test account and with no login. A permission result is fed into the Unity player activity.
 * Account id changes are checked too, where repeating the same id must send nothing more. The
 * shared sent helper requires each method to have been called with one consistent payload.
 */
package com.ixnotia.android.unity;

import static com.ixnotia.android.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;

import com.cocos2d.melteno.template.UnityFB;
import com.zenbevio.melteno.UnityGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameMessagesTest {

    @Test
    public void facebookResultsReachUnity() throws Exception {
        UnityFB fb = UnityFB.getInstance();
        // The test account makes login succeed as fb-42. It is cleared in finally so it can't leak
        // into other tests, while the login it produced stays in place for the graph and friends
        // calls that follow.
        fb.setTestAccountId("fb-42");
        try {
            fb.login();
        } finally {
            fb.setTestAccountId(null);
        }
        fb.graphRequest("/me");
        fb.fetchFriends();
        assertEquals("fb-42", sent("onFBLogin"));
        JSONObject graph = new JSONObject(sent("onFBGraphRequest"));
        assertEquals("/me", graph.getString("path"));
        assertEquals("fb-42", graph.getJSONObject("response").getString("id"));
        assertTrue(graph.isNull("error"));
        JSONObject friends = new JSONObject(sent("onFBFetchFriends"));
        // Zero friends with a null error is the success shape, the opposite of the null friends
        // and error message in the next test.
        assertEquals(0, friends.getJSONArray("friends").length());
        assertTrue(friends.isNull("error"));
    }

    @Test
    public void facebookCancelAndErrorsReachUnity() throws Exception {
        UnityFB fb = UnityFB.getInstance();
        // The login state is cleared by reflection because a login left on the singleton would
        // make these calls succeed.
        Field loggedIn = UnityFB.class.getDeclaredField("loggedInId");
        loggedIn.setAccessible(true);
        loggedIn.set(fb, null);
        fb.setTestAccountId(null);
        fb.login();
        fb.graphRequest("/me");
        fb.fetchFriends();
        // An empty string, not a missing message, is what Unity receives when login has no
        // account.
        assertEquals("", sent("onFBLogin"));
        JSONObject graph = new JSONObject(sent("onFBGraphRequest"));
        assertEquals("/me", graph.getString("path"));
        assertTrue(graph.isNull("response"));
        assertEquals("not logged in", graph.getString("error"));
        JSONObject friends = new JSONObject(sent("onFBFetchFriends"));
        assertTrue(friends.isNull("friends"));
        assertEquals("not logged in", friends.getString("error"));
    }

    @Test
    public void permissionResultReachesUnity() throws Exception {
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        game.get().onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The activity is torn down before the log is read, and the message only has to be in the
        // log by then.
        game.pause().stop().destroy();
        JSONObject result = new JSONObject(sent("onRequestPermissionsResult"));
        assertEquals(7, result.getInt("request_code"));
        // The permission names keep the order they were passed in.
        assertEquals("[\"android.permission.CAMERA\",\"android.permission.RECORD_AUDIO\"]",
                result.getJSONArray("permissions").toString());
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the results are passed on as raw
        // ints in their original order.
        assertEquals("[0,-1]", result.getJSONArray("grant_results").toString());
    }

    @Test
    public void newAccountIdReachesUnityOnlyOnChange() throws Exception {
        UnityGame.setAccountId("acc-1");
        int first = accountMessages("acc-1");
        // The count is compared with first rather than with 1. This needs only that each change
        // sends the same number of messages and that a repeat sends none.
        assertTrue(first > 0);
        assertEquals("acc-1", UnityGame.getAccountId());
        UnityGame.setAccountId("acc-1");
        assertEquals(first, accountMessages("acc-1"));
        UnityGame.setAccountId("acc-2");
        // acc-2 gets as many messages as acc-1 did, and the count for acc-1 does not grow.
        assertEquals(first, accountMessages("acc-2"));
        assertEquals(first, accountMessages("acc-1"));
        assertEquals("acc-2", UnityGame.getAccountId());
    }

    /**
     * Fails when the method was never called or when its payloads differ. Otherwise it returns the
     * single payload.
     */
    private static String sent(String method) {
        List<String> payloads = unityMessages(method);
        assertFalse(method + " not sent", payloads.isEmpty());
        for (String p : payloads) {
            assertEquals(payloads.get(0), p);
        }
        return payloads.get(0);
    }

    private static int accountMessages(String id) throws Exception {
        int count = 0;
        for (String p : unityMessages("onDataDidChange")) {
            JSONObject json = new JSONObject(p);
            // Only account_id changes whose data equals the id are counted. optString gives "" for
            // a missing key, but getString throws if an account_id message has no data.
            if ("account_id".equals(json.optString("key")) && id.equals(json.getString("data"))) {
                count++;
            }
        }
        return count;
    }
}
