/*
 * Exercises the TE experiment flow against a server. TEInit sets up the SDK for one user, TeInfo
 * holds the stored configs and the client's level and country, and TeNetworkManager requests
 * strategies and reports each step as a TA track event. Each test seeds TeInfo, sends a request,
 * waits for the track events found through received and then reads TeInfo again. Meta-data is
 * changed before TEInit to point the SDK at another app id or at a local HttpServer.
 */
package com.melteno.engage.te.domain;

import static com.ixnotia.android.TestSupport.received;
import static com.ixnotia.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.melteno.engage.te.api.TESDKCallback;
import com.melteno.engage.te.model.TEABtestConfig;
import com.melteno.engage.te.model.TEStrategyInfo;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ABTestFlowTest {
    private static final String USER = "player-1";

    @After
    public void forgetExperiments() {
        // TeInfo is a single shared instance, so the experiments each test may store are dropped
        // afterwards.
        TeInfo.getInstance().cleanABTest(new String[]{"tpl_hint_price", "tpl_ad_interval", "tpl_none", "tpl_x"});
    }

    @Test
    public void requestABTestStoresStrategiesAndActivatesQualifiedGroups() {
        ABTestHelper.TEInit(USER);
        TeInfo te = TeInfo.getInstance();
        te.setClientActivateData(clientData(5, "US"));
        // A stored config for tpl_none that the answer does not renew, so it must be removed and a
        // warning tracked.
        te.setABTestConfig(config("{\"id\":\"abt_old\",\"experimentTplId\":\"tpl_none\"}"));
        TeNetworkManager.getInstance().requestABTest(
                new String[]{"tpl_hint_price", "tpl_ad_interval", "tpl_daily_reward", "tpl_none"}, USER);

        // tpl_hint_price enters group 102 with no activation event, while tpl_ad_interval first
        // goes through enter_group_activate and then enters group 202.
        JSONObject auto = await("enter_group", "template_id", "tpl_hint_price");
        assertTrue(auto.optBoolean("result"));
        assertEquals(102, auto.optInt("ab_group_id"));
        assertEquals("exp_ad_interval", await("enter_group_activate", "template_id", "tpl_ad_interval").optString("experiment_id"));
        JSONObject activated = await("enter_group", "template_id", "tpl_ad_interval");
        assertTrue(activated.optBoolean("result"));
        assertEquals(202, activated.optInt("ab_group_id"));
        assertTrue(await("fetch_abtreatment_result", "template_id", "tpl_hint_price").optBoolean("result"));
        await("warning_tpl_no_config_fetched", "template_id", "tpl_none");
        // One request makes two config calls, of type activity and abtest, and each must log a
        // request and a successful response.
        for (String type : new String[]{"activity", "abtest"}) {
            await("SDK_getConfig_request", "cfg_type", type);
            assertTrue(await("SDK_getConfig_response", "cfg_type", type).optBoolean("result"));
        }
        JSONObject change = await("template_treatment_change", "template_id", "tpl_daily_reward");
        assertEquals("daily_reward_default", change.optString("to_treatment_id"));
        assertEquals("normal", change.optString("state"));

        assertEquals("hint_price_cheap", te.getStrategyId("tpl_hint_price"));
        assertEquals("ad_interval_longer", te.getStrategyId("tpl_ad_interval"));
        assertTrue(te.getStrategyInfo("tpl_hint_price").contains("\"hint_price\":60"));
        assertTrue(te.getStrategyInfo("tpl_daily_reward").contains("\"reward_coins\":50"));
        // After activation has run, the server data no longer marks tpl_ad_interval as activating.
        assertFalse(te.getServerActivateData("tpl_ad_interval").getIsActivating());
        assertNull(te.getABTestConfig("tpl_none"));
    }

    @Test
    public void serverErrorTakesTheErrorPathAndKeepsStoredState() throws Exception {
        // This server answers an unknown app id with error 1001.
        meta().putString("com.melteno.te.appid", "other-app");
        ABTestHelper.TEInit(USER);
        TeInfo te = TeInfo.getInstance();
        // activateMod 1 with empty conditions makes the stored experiment activating before any
        // request, as the next assert checks.
        te.setABTestConfig(config("{\"id\":\"abt_hint_price\",\"experimentTplId\":\"tpl_hint_price\","
                + "\"activateMod\":1,\"timeDuration\":5,\"activateConditions\":{}}"));
        te.setClientActivateData(new TeActivateData());
        assertTrue(te.getServerActivateData("tpl_hint_price").getIsActivating());
        String[] error = new String[2];
        TeNetworkManager.getInstance().requestActivity(new String[]{"tpl_daily_reward"}, USER, "f", callback(error));
        TeNetworkManager.getInstance().requestABTest(new String[]{"tpl_hint_price"}, USER);

        waitFor("activity error", () -> error[0] != null);
        assertEquals("1001", error[0]);
        JSONObject response = await("SDK_getConfig_response", "cfg_type", "abtest");
        // Three responses in all, one from requestActivity and two from requestABTest; waiting for
        // all of them keeps the later asserts from racing with them.
        waitFor("all responses", () -> received("track", "SDK_getConfig_response").size() == 3);
        assertFalse(response.optBoolean("result"));
        assertEquals("1001", response.optString("error_code"));
        JSONObject enter = await("enter_group", "template_id", "tpl_hint_price");
        assertFalse(enter.optBoolean("result"));
        assertEquals("1001", enter.optString("error_code"));
        // The error still clears the activating flag, but the stored config is kept and no
        // strategy is stored.
        assertFalse(te.getServerActivateData("tpl_hint_price").getIsActivating());
        assertNotNull(te.getABTestConfig("tpl_hint_price"));
        assertNull(te.getStrategyInfo("tpl_daily_reward"));
    }

    @Test
    public void answerWithoutTheServerSignatureIsRejected() throws Exception {
        // Held in an array so the handler serves whatever answer the test sets later.
        String[] answer = {"{\"error\":0,\"tsn\":\"forged\",\"data\":[{\"tplId\":\"tpl_x\",\"strategyId\":\"s\","
                + "\"experimentTplId\":\"tpl_x\",\"id\":\"abt_x\"}]}"};
        String[] request = new String[1];
        // Binds the loopback address on port 0, so the system picks a free port.
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", ex -> {
            // Keeps the last request body so the params that were sent can be checked.
            request[0] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        fake.start();
        try {
            meta().putString("com.melteno.te.url", "http://" + fake.getAddress().getHostString() + ":" + fake.getAddress().getPort());
            ABTestHelper.TEInit(USER);
            TeInfo te = TeInfo.getInstance();
            te.setABTestConfig(config("{\"id\":\"abt_old\",\"experimentTplId\":\"tpl_x\",\"timeDuration\":5}"));
            te.setClientActivateData(clientData(5, "US"));
            TeNetworkManager.getInstance().requestABTest(new String[]{"tpl_x"}, USER);
            for (String type : new String[]{"activity", "abtest"}) {
                JSONObject response = await("SDK_getConfig_response", "cfg_type", type);
                assertFalse(response.optBoolean("result"));
                // An answer whose tsn fails verification is rejected for both config types.
                assertEquals("error:Server tsn verification failed", response.optString("error_msg"));
            }
            // The rejected answer leaves the old config in place and stores no activity strategy.
            assertEquals("abt_old", te.getABTestConfig("tpl_x").getId());
            assertNull(te.getActivityStrategyInfo("tpl_x"));
            // The request carried the level and country from the client data set above.
            JSONObject params = new JSONObject(request[0]).getJSONObject("params");
            assertEquals(5, params.getInt("level"));
            assertEquals("US", params.getString("country"));

            // The next answer has no tsn and empty data, and the callback must end in onError with
            // an empty code.
            answer[0] = "{\"error\":0,\"data\":[]}";
            String[] error = new String[2];
            TeNetworkManager.getInstance().requestActivity(new String[]{"tpl_x"}, USER, "f", callback(error));
            waitFor("activity error", () -> error[0] != null);
            assertEquals("", error[0]);
            assertTrue(error[1], error[1].contains("NullPointerException"));
        } finally {
            fake.stop(0);
        }
    }

    private static TESDKCallback<List<TEStrategyInfo>> callback(String[] error) {
        // onSuccess also fills the first slot, so a wait on it ends either way and the code then
        // tells which way it went.
        return new TESDKCallback<List<TEStrategyInfo>>() {
            @Override
            public void onError(String code, String msg) {
                error[0] = code;
                error[1] = msg;
            }

            @Override
            public void onSuccess(List<TEStrategyInfo> data) {
                error[0] = "success";
            }
        };
    }

    /** The client values as the game hands them in. */
    private static TeActivateData clientData(int level, String country) {
        TeActivateData data = new TeActivateData();
        data.setCurrLevel(level);
        data.setCountrycode(country);
        return data;
    }

    private static TEABtestConfig config(String json) {
        // Builds a config from inline JSON with Gson, so only the fields given are set.
        return new Gson().fromJson(json, TEABtestConfig.class);
    }

    private static Bundle meta() {
        Context app = RuntimeEnvironment.getApplication();
        // Returns the live meta-data bundle, so an SDK set up afterwards reads the changed values.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    private static JSONObject await(String event, String key, String value) {
        // Polls until a matching record arrives, then looks it up again to return it.
        waitFor(event + " " + value, () -> find(event, key, value) != null);
        return find(event, key, value);
    }

    private static JSONObject find(String event, String key, String value) {
        // Returns the properties of the first track record for the event whose key holds the
        // value; a missing key reads as an empty string.
        for (JSONObject record : received("track", event)) {
            JSONObject props = record.optJSONObject("properties");
            if (value.equals(props.optString(key))) {
                return props;
            }
        }
        return null;
    }
}
