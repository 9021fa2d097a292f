/*
 * Tests how TeInfoData decides whether a template is inside its experiment window and which
 * strategy it serves. The config, the entry timestamp in TeUserPrefs and the activity and
 * experiment strategies are changed step by step. The experiment strategy wins only while the
 * template is in the test; otherwise the activity strategy is served.
 */
package com.melteno.engage.te.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.melteno.engage.te.model.TEABtestConfig;
import com.melteno.engage.te.model.TEStrategyInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TeInfoDataTest {

    @Test
    public void expiryAndStrategyChoice() {
        TeInfoData data = new TeInfoData(TeUserPrefs.getInstance());
        // With no config, or with no recorded entry, the template counts as out of time and no
        // strategy is served.
        assertTrue(data.isOutOfTime("t"));
        data.setABTestConfig(config(0));
        assertTrue(data.isOutOfTime("t"));
        assertEquals("", data.getStrategyId("t"));
        assertNull(data.getStrategyInfo("t"));

        data.setActivityStrategyInfo(strategy("act"));
        // With timeDuration 2 the window is still open 7100 seconds after entry but has closed at
        // 7200.
        entered(data, 7100);
        assertTrue(data.isInABTest("t"));
        assertEquals("act", data.getStrategyId("t"));
        data.setABTestStrategyInfo(strategy("exp"));
        assertEquals("exp", data.getStrategyId("t"));
        assertTrue(data.getStrategyInfo("t").contains("\"k\":\"exp\""));

        entered(data, 7200);
        // Key c is the config id, matching the enterTimestamp entry written by entered.
        data.setCurrTimestamp("c");
        assertTrue(data.isOutOfTime("t"));
        assertFalse(data.isInABTest("t"));
        assertEquals("act", data.getStrategyId("t"));

        // experimentStatus 1 keeps the template out of the test even inside the window.
        data.setABTestConfig(config(1));
        entered(data, 0);
        assertFalse(data.isOutOfTime("t"));
        assertFalse(data.isInABTest("t"));
        assertEquals("act", data.getStrategyId("t"));

        data.setABTestConfig(config(0));
        assertTrue(data.isInABTest("t"));
        // Ending the test manually takes the template out even though its window is still open.
        data.setAbTestOver("t");
        assertFalse(data.isInABTest("t"));
    }

    /**
     * Stores the entry time in epoch seconds under config id c, then reloads so TeInfoData sees
     * it.
     */
    private static void entered(TeInfoData data, long secondsAgo) {
        TeUserPrefs.getInstance().putMap("enterTimestamp", Map.of("c", System.currentTimeMillis() / 1000 - secondsAgo));
        data.getInfoFromPrefs();
    }

    private static TEABtestConfig config(int status) {
        return new Gson().fromJson("{\"id\":\"c\",\"experimentTplId\":\"t\",\"timeDuration\":2,\"experimentStatus\":"
                + status + "}", TEABtestConfig.class);
    }

    private static TEStrategyInfo strategy(String id) {
        return new Gson().fromJson("{\"tplId\":\"t\",\"strategyId\":\"" + id + "\",\"strategy\":{\"k\":\"" + id + "\"}}",
                TEStrategyInfo.class);
    }
}
