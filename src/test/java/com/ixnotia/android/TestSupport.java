/*
 * Lets tests wait for asynchronous work and then read its effects. waitFor drives the main looper
 * while it polls a condition. Effects are read back from the "Unity" log tag and from the records
 * collected by the server that server() returns, filtered to this install's distinct id.
 * awaitEvent joins these two: it polls until a track record appears and then returns that record's
 * properties.
 */
package com.ixnotia.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melteno.sdk.TA;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Shared by the tests: the stand-in server, waiting on the main looper for background work, and
 * reading back what Unity and the analytics receiver got in this test.
 */
public final class TestSupport {
    public static StandInServer server() {
        try {
            // Checked exceptions from start are rethrown unchecked, so the helpers can be used
            // inside lambdas without throws clauses.
            return StandInServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs any work posted to the main thread, so callbacks queued from
            // background threads have run before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met on the last poll
            // still passes. fail throws, which ends the loop.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                // The 20 ms pause gives background threads time to make progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The payloads UnityMessenger sent to the given Unity method during this test.
     */
    public static List<String> unityMessages(String method) {
        String prefix = "UnityMessenger." + method + " ";
        List<String> payloads = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Only messages starting with "UnityMessenger.<method> " count, and the prefix is
            // stripped, e.g. "UnityMessenger.onFBLogin fb-42" gives "fb-42".
            if (item.msg.startsWith(prefix)) {
                payloads.add(item.msg.substring(prefix.length()));
            }
        }
        return payloads;
    }

    /**
     * The records of this install (its distinct id) the analytics receiver got, of the given type
     * ("track", "user_set", ...) and, for tracks, the given event name.
     */
    public static List<JSONObject> received(String type, String event) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : server().taEvents()) {
            // Records with another distinct id are ignored, and a null event matches every record
            // of the type.
            if (record.optString("distinct_id").equals(TA.getDistinctId())
                    && record.optString("type").equals(type)
                    && (event == null || event.equals(record.optString("event")))) {
                found.add(record);
            }
        }
        return found;
    }

    /**
     * Waits until the analytics receiver has got the event from this install; returns its
     * properties.
     */
    public static JSONObject awaitEvent(String event) {
        waitFor("TA " + event, () -> !received("track", event).isEmpty());
        List<JSONObject> events = received("track", event);
        // The last matching record is used, so an event tracked more than once yields its most
        // recent properties.
        return events.get(events.size() - 1).optJSONObject("properties");
    }
}
