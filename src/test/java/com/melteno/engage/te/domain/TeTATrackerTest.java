/*
 * Tests the TA events that TeTATracker derives from TeInfoData. The first case walks one template
 * through activity-only, experiment, expiry, finished, error and cleared states. It then reads
 * back the template_treatment_change events in order, including calls that must send nothing. The
 * second case checks that state details set by TA_stateDetail report whether the experiment
 * duration has expired.
 */
package com.melteno.engage.te.domain;

import static com.ixnotia.android.TestSupport.awaitEvent;
import static com.ixnotia.android.TestSupport.received;
import static com.ixnotia.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.melteno.engage.te.model.TEABtestConfig;
import com.melteno.engage.te.model.TEStrategyInfo;
import com.melteno.sdk.TA;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TeTATrackerTest {
    private final TeInfoData data = new TeInfoData(TeUserPrefs.getInstance());
    private final TeTATracker tracker = new TeTATracker(data, new TeTAData());

    @Test
    public void treatmentChangeStates() {
        // There is no strategy yet, so no change event is sent.
        tracker.TA_strategyChange("t");
        activity("s_act");
        tracker.TA_strategyChange("t");
        // The strategy is unchanged, so no event is sent; this is why the 8 calls yield 6 events.
        tracker.TA_strategyChange("t");
        data.setABTestConfig(config(0));
        data.setABTestStrategyInfo(strategy("s_exp"));
        // Status 0 and a fresh entry put the template in the test, switching it to the experiment
        // strategy.
        entered(0);
        tracker.TA_strategyChange("t");
        // With timeDuration 1, 7200 seconds falls outside the window, so the activity strategy
        // returns with state durationExpired.
        entered(7200);
        tracker.TA_strategyChange("t");
        // At the next activity change, status 1 reports finish and status 2 reports error.
        data.setABTestConfig(config(1));
        entered(0);
        activity("s_act2");
        tracker.TA_strategyChange("t");
        data.setABTestConfig(config(2));
        activity("s_act3");
        tracker.TA_strategyChange("t");
        // Clearing the activity leaves no strategy, so the to id is empty and the state reads
        // empty.
        data.cleanActivity(new String[]{"t"});
        tracker.TA_strategyChange("t");

        waitFor("6 changes", () -> received("track", "template_treatment_change").size() >= 6);
        List<String> changes = new ArrayList<>();
        for (JSONObject record : received("track", "template_treatment_change")) {
            JSONObject p = record.optJSONObject("properties");
            changes.add(p.optString("from_treatment_id") + ">" + p.optString("to_treatment_id") + " "
                    + p.optJSONObject("extra_info").optString("type") + " " + p.optString("state"));
        }
        assertEquals(List.of(">s_act zk normal", "s_act>s_exp exp expgroup", "s_exp>s_act zk durationExpired",
                "s_act>s_act2 zk finish", "s_act2>s_act3 zk error", "s_act3> null empty"), changes);
    }

    @Test
    public void stateDetailReportsExpiry() {
        data.setABTestConfig(config(0));
        // Each probe is tracked right after its TA_stateDetail call, so its properties carry the
        // details set for that entry time.
        for (long secondsAgo : new long[]{0, 3600}) {
            entered(secondsAgo);
            tracker.TA_stateDetail();
            TA.track("probe_" + secondsAgo, null);
        }
        // 0 seconds is inside the timeDuration 1 window; 3600 seconds is not.
        assertFalse(durationExpired(awaitEvent("probe_0")));
        assertTrue(durationExpired(awaitEvent("probe_3600")));
    }

    private static boolean durationExpired(JSONObject properties) {
        return properties.optJSONArray("template_state_detailObject").optJSONObject(0)
                .optJSONObject("state_details").optBoolean("exp_acv_durationExpired");
    }

    private void activity(String id) {
        data.setActivityStrategyInfo(strategy(id));
    }

    /**
     * Writes the entry time in epoch seconds under config id c and reloads it into data.
     */
    private void entered(long secondsAgo) {
        TeUserPrefs.getInstance().putMap("enterTimestamp", Map.of("c", System.currentTimeMillis() / 1000 - secondsAgo));
        data.getInfoFromPrefs();
    }

    private static TEABtestConfig config(int status) {
        return new Gson().fromJson("{\"id\":\"c\",\"experimentTplId\":\"t\",\"timeDuration\":1,\"experimentStatus\":"
                + status + "}", TEABtestConfig.class);
    }

    private static TEStrategyInfo strategy(String id) {
        return new Gson().fromJson("{\"tplId\":\"t\",\"strategyId\":\"" + id + "\"}", TEStrategyInfo.class);
    }
}
