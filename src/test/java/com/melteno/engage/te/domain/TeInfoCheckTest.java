/*
 * Tests TeInfoCheck.checkActivateData, the client-side gate that decides whether an AB-test group
 * is activated. Each case loads one config and one client snapshot into a real TeInfoData, runs
 * the check, and observes the outcome through two stubs. The network stub records which group ids
 * would be activated, and the tracker stub records the error codes of enter-group events. The
 * cases cover level and range conditions, attribution strings, the app-version regex, system
 * activation lists, the order in which failed conditions are reported, and skipping groups by mode
 * and state.
 */
package com.melteno.engage.te.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.melteno.common.UserPrefs;
import com.melteno.engage.te.model.TEABtestConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeInfoCheckTest {
    /**
     * Error codes passed to TA_enterGroup, in call order; each entry is one out event.
     */
    private final List<String> outs = new ArrayList<>();
    /**
     * Group ids passed to activateAbtestGroup; a non-empty list after a run means the group
     * activated.
     */
    private final List<String> activated = new ArrayList<>();
    private TeInfoData data;
    private TeInfoCheck check;

    @Before
    public void setUp() {
        data = new TeInfoData(TeUserPrefs.getInstance());
        TeTAData taData = new TeTAData();
        // Overrides only the enter-group report, so all other tracking still runs on the real
        // tracker.
        TeTATracker tracker = new TeTATracker(data, taData) {
            @Override
            public void TA_enterGroup(String templateId, boolean isSuccess, String errorCode) {
                outs.add(errorCode);
            }
        };
        TeNetworkManager network = new TeNetworkManager() {
            @Override
            public void activateAbtestGroup(String abTestId) {
                activated.add(abTestId);
            }
        };
        check = new TeInfoCheck(data, tracker, taData, network, new AdRevenueAnalytics());
    }

    @Test
    public void exactLevelAndOnceOnlyOutEvent() {
        assertTrue(activates("g1", "{\"level\":5}", "{\"currLevel\":5}"));
        assertFalse(activates("g1", "{\"level\":5}", "{\"currLevel\":4}"));
        // Falling short of an exact level sends no out event.
        assertEquals(List.of(), outs);
        assertFalse(activates("g1", "{\"level\":5}", "{\"currLevel\":6}"));
        assertFalse(activates("g1", "{\"level\":5}", "{\"currLevel\":7}"));
        // Overshooting sends Client Level Out, and only the first time for g1.
        assertEquals(List.of("Client Level Out"), outs);
        assertFalse(activates("g2", "{\"level_gte\":10}", "{\"currLevel\":9}"));
        assertTrue(activates("g2", "{\"level_gte\":10}", "{\"currLevel\":10}"));
        // At 10, level_gte is inclusive and level_gt is strict.
        assertFalse(activates("g2", "{\"level_gt\":10}", "{\"currLevel\":10}"));
        assertTrue(activates("g2", "{\"level_gt\":10}", "{\"currLevel\":11}"));
    }

    @Test
    public void rangesWithOpenUpperBound() {
        // An upper bound of -1 means no upper limit.
        assertTrue(activates("g1", "{\"level_range\":[3,-1]}", "{\"currLevel\":120}"));
        assertFalse(activates("g1", "{\"level_range\":[3,-1]}", "{\"currLevel\":2}"));
        // Both bounds of a range are inclusive.
        assertTrue(activates("g1", "{\"level_range\":[3,10]}", "{\"currLevel\":10}"));
        assertFalse(activates("g1", "{\"level_range\":[3,10]}", "{\"currLevel\":2}"));
        assertEquals(List.of(), outs);
        assertFalse(activates("g1", "{\"level_range\":[3,10]}", "{\"currLevel\":11}"));
        assertEquals(List.of("Client Level Out"), outs);
        // A one-element range never activates and sends no out event.
        assertFalse(activates("g1", "{\"level_range\":[3]}", "{\"currLevel\":5}"));

        assertTrue(activates("g2", "{\"total_paid_amount\":[0.99,-1]}", "{\"totalPaidAmount\":500}"));
        assertTrue(activates("g2", "{\"total_paid_amount\":[0.99,9.99]}", "{\"totalPaidAmount\":9.99}"));
        // 10 is above 9.99, which adds a Client TotalPaidAmount Out.
        assertFalse(activates("g2", "{\"total_paid_amount\":[0.99,9.99]}", "{\"totalPaidAmount\":10}"));
        // Falling below an activeDay lower bound sends nothing; exceeding a cohortDay upper bound
        // sends Client CohortDay Out.
        assertFalse(activates("g3", "{\"activeDay\":[1,-1]}", "{\"currActiveDays\":0}"));
        assertFalse(activates("g3", "{\"cohortDay\":[0,7]}", "{\"currCohortDays\":8}"));

        // The all-time full-screen count is read from UserPrefs under this key, not from the
        // client snapshot.
        UserPrefs.setIntegerForKey(AdRevenueAnalytics.kAllFsCount, 3);
        assertTrue(activates("g4", "{\"total_fs_watch_num\":[1,-1]}", "{}"));
        assertFalse(activates("g4", "{\"total_fs_watch_num\":[0,2]}", "{}"));
        // The weekly count here is 0, below the bound, and failing it sends no out event.
        assertFalse(activates("g4", "{\"lastweek_fs_watch_num\":[1,-1]}", "{}"));
        assertEquals(List.of("Client Level Out", "Client TotalPaidAmount Out", "Client CohortDay Out",
                "Client TotalInterCount Out"), outs);
    }

    @Test
    public void attributionSubstringRulesAndExactBundleId() {
        String server = "{\"countrycode\":\"US,GB\",\"adNetwork\":\"AppLovin,Unity\","
                + "\"media_source\":\"google_ads,fb\",\"campaign\":\"spring_sale\",\"bundleId\":\"com.a\"}";
        String[] fields = {"countrycode", "adNetwork", "media_source", "campaign", "bundleId"};
        // Server values are comma lists. Client values match case-insensitively, and "Spring"
        // matches inside spring_sale.
        String[] matching = {"gb", "unity", "FB", "Spring", "com.a"};
        // COM.A fails because bundleId must match exactly, case included.
        String[] other = {"FR", "mintegral", "tiktok", "winter", "COM.A"};
        assertTrue(activates("g", server, client(fields, matching)));
        // Changing one field at a time shows that each field alone can block activation, whether
        // it holds a wrong value or null.
        for (int i = 0; i < fields.length; i++) {
            String[] values = matching.clone();
            values[i] = other[i];
            assertFalse(fields[i], activates("g", server, client(fields, values)));
            values[i] = null;
            assertFalse(fields[i], activates("g", server, client(fields, values)));
        }
    }

    @Test
    public void appVersionIsAWholeMatchRegex() {
        // After Java and JSON unescaping the pattern is 1\.2\..*; v1.2.3 failing shows the whole
        // version must match, not just a part of it.
        String server = "{\"appVersion\":\"1\\\\.2\\\\..*\"}";
        assertTrue(activates("g", server, "{\"appVersion\":\"1.2.3\"}"));
        assertFalse(activates("g", server, "{\"appVersion\":\"1.3.0\"}"));
        assertFalse(activates("g", server, "{\"appVersion\":\"v1.2.3\"}"));
        assertFalse(activates("g", server, "{}"));
    }

    @Test
    public void systemActivateNeedsEveryListedItem() {
        // Items are split on commas, trimmed and compared case-insensitively. The client list must
        // hold all of them, and extra items are allowed.
        String server = "{\"system_activate\":\"Ads, Push\"}";
        assertTrue(activates("g", server, "{\"client_system_activate\":[\"ads\",\"push\",\"x\"]}"));
        assertFalse(activates("g", server, "{\"client_system_activate\":[\"ads\"]}"));
        assertFalse(activates("g", server, "{\"client_system_activate\":[]}"));
    }

    @Test
    public void earlierFailingCheckDecidesWhichOutEventIsSent() {
        // Conditions are checked in a fixed order and the first failure decides the out event:
        // level comes before cohortDay, and cohortDay before activeDay. In g2 the country mismatch
        // fails first and sends nothing, so g2 adds no entry.
        assertFalse(activates("g1", "{\"level\":5,\"cohortDay\":[0,7]}", "{\"currLevel\":6,\"currCohortDays\":9}"));
        assertFalse(activates("g2", "{\"countrycode\":\"US\",\"cohortDay\":[0,7]}",
                "{\"countrycode\":\"FR\",\"currCohortDays\":9}"));
        // g3 still gets its own Level Out after g1's, so the once-only rule applies per group.
        assertFalse(activates("g3", "{\"level_range\":[1,3],\"cohortDay\":[0,7]}", "{\"currLevel\":4,\"currCohortDays\":9}"));
        assertFalse(activates("g4", "{\"cohortDay\":[0,7],\"activeDay\":[0,7]}", "{\"currCohortDays\":9,\"currActiveDays\":9}"));
        assertEquals(List.of("Client Level Out", "Client Level Out", "Client CohortDay Out"), outs);
    }

    @Test
    public void skipsDisabledAutoActivatedActivatingAndFinishedGroups() {
        // An empty client snapshot; the configs below have no conditions, so only mode and status
        // decide the outcome.
        data.setClientActivateData(new TeActivateData());
        // experimentStatus 1 is skipped, as is activateMod 0 on the next line.
        assertFalse(runWith("{\"id\":\"g\",\"experimentTplId\":\"t\",\"activateMod\":1,\"experimentStatus\":1,\"activateConditions\":{}}"));
        assertFalse(runWith("{\"id\":\"g\",\"experimentTplId\":\"t\",\"activateMod\":0,\"activateConditions\":{}}"));
        assertTrue(runWith("{\"id\":\"g\",\"experimentTplId\":\"t\",\"activateMod\":1,\"activateConditions\":{}}"));
        // Activating marks the template as activating, which blocks a repeat request until the
        // flag is cleared.
        assertTrue(data.getServerActivateData("t").getIsActivating());
        activated.clear();
        check.checkActivateData();
        assertEquals(List.of(), activated);
        // Clearing the flag lets the same group be requested again.
        data.setActivating("g", false);
        check.checkActivateData();
        assertEquals(List.of("g"), activated);
        data.setActivating("g", false);
        // A finished group is not requested again.
        data.setActivateFinish("g");
        activated.clear();
        check.checkActivateData();
        assertEquals(List.of(), activated);
    }

    /**
     * All configs use template t; the id varies so groups can be told apart in the out events.
     */
    private boolean activates(String id, String conditions, String client) {
        data.setClientActivateData(new Gson().fromJson(client, TeActivateData.class));
        return runWith("{\"id\":\"" + id + "\",\"experimentTplId\":\"t\",\"activateMod\":1,\"activateConditions\":"
                + conditions + "}");
    }

    private boolean runWith(String config) {
        data.setABTestConfig(new Gson().fromJson(config, TEABtestConfig.class));
        // Cleared before every run so the result reflects only this check.
        activated.clear();
        check.checkActivateData();
        return !activated.isEmpty();
    }

    /**
     * Builds a flat JSON object of string fields, writing a JSON null for a null value.
     */
    private static String client(String[] fields, String[] values) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < fields.length; i++) {
            json.append(i == 0 ? "" : ",").append('"').append(fields[i]).append("\":")
                    .append(values[i] == null ? "null" : '"' + values[i] + '"');
        }
        return json.append('}').toString();
    }
}
