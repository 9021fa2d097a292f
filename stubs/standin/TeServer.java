/*
 * Stand-in for the A/B test server: POST /te/configs, /te/abtests and /te/activate, answered from
 * te_data.json. Requests are checked for the app id and the client signature; answers carry the
 * server signature of the request's transaction id.
 */
package standin;

import com.melteno.common.util.HmacUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class TeServer implements HttpHandler {
    static final int ERROR_BAD_REQUEST = 1000;
    static final int ERROR_UNKNOWN_APP = 1001;
    static final int ERROR_BAD_SIGNATURE = 1002;
    static final int ERROR_NO_EXPERIMENT = 1003;

    private final JSONObject data;

    public TeServer(JSONObject data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.reply(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        String tid = exchange.getRequestHeaders().getFirst("X-TE-Tid");
        String sign = exchange.getRequestHeaders().getFirst("X-TE-Sign");
        String body = StandInServer.body(exchange);
        StandInServer.log("te " + path + " tid=" + tid + " " + body);

        String answer;
        try {
            JSONObject response = answer(path, tid, sign, new JSONObject(body));
            if (response == null) {
                StandInServer.reply(exchange, 404, "{\"error\":\"unknown path\"}");
                return;
            }
            answer = response.toString();
        } catch (JSONException e) {
            answer = "{\"error\":" + ERROR_BAD_REQUEST + ",\"errormsg\":"
                    + JSONObject.quote("bad request: " + e.getMessage()) + "}";
        }
        StandInServer.log("te " + path + " -> " + answer);
        StandInServer.reply(exchange, 200, answer);
    }

    /**
     * The TEResponse for one request; null for an unknown path.
     */
    private JSONObject answer(String path, String tid, String sign, JSONObject request) throws JSONException {
        if (!data.getString("app_id").equals(request.optString("appId"))) {
            return error(ERROR_UNKNOWN_APP, "unknown app " + request.optString("appId"));
        }
        if (tid == null || sign == null || !sign.equals(sign(tid, "Client"))) {
            return error(ERROR_BAD_SIGNATURE, "bad signature");
        }
        switch (path) {
            case "/te/configs":
                return success(tid, configs(request.optJSONArray("templateIdList")));
            case "/te/abtests":
                return success(tid, abtests(request.optJSONArray("templateIdList"), userId(request)));
            case "/te/activate":
                JSONObject experiment = experiment(request.optString("abTestId"), userId(request));
                return experiment == null
                        ? error(ERROR_NO_EXPERIMENT, "no experiment " + request.optString("abTestId"))
                        : success(tid, experiment);
            default:
                return null;
        }
    }

    private String sign(String tid, String side) throws JSONException {
        return HmacUtil.hmacSha256Hex(data.getString("secret"), tid + "|" + side);
    }

    private JSONObject success(String tid, Object payload) throws JSONException {
        return new JSONObject().put("error", 0).put("tsn", sign(tid, "Server")).put("data", payload);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", code).put("errormsg", message);
    }

    private static String userId(JSONObject request) throws JSONException {
        JSONObject params = request.optJSONObject("params");
        String userId = params == null ? "" : params.optString("userId");
        if (userId.isEmpty()) {
            throw new JSONException("params.userId missing");
        }
        return userId;
    }

    /** The strategies held for the requested templates. */
    private JSONArray configs(JSONArray templateIds) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray strategies = data.getJSONArray("strategies");
        for (int i = 0; i < strategies.length(); i++) {
            JSONObject strategy = strategies.getJSONObject(i);
            if (contains(templateIds, strategy.getString("tplId"))) {
                result.put(strategy);
            }
        }
        return result;
    }

    /** The experiments of the requested templates, each with this user's group. */
    private JSONArray abtests(JSONArray templateIds, String userId) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray experiments = data.getJSONArray("experiments");
        for (int i = 0; i < experiments.length(); i++) {
            JSONObject experiment = experiments.getJSONObject(i);
            if (contains(templateIds, experiment.getString("experimentTplId"))) {
                result.put(withGroup(experiment, userId));
            }
        }
        return result;
    }

    /** The experiment whose id is abTestId, with this user's group; null when there is none. */
    private JSONObject experiment(String abTestId, String userId) throws JSONException {
        JSONArray experiments = data.getJSONArray("experiments");
        for (int i = 0; i < experiments.length(); i++) {
            JSONObject experiment = experiments.getJSONObject(i);
            if (experiment.getString("id").equals(abTestId)) {
                return withGroup(experiment, userId);
            }
        }
        return null;
    }

    /**
     * A copy of the experiment without its group list, holding as abGroup the group at
     * floorMod(userId.hashCode(), number of groups): the same user always gets the same group.
     */
    static JSONObject withGroup(JSONObject experiment, String userId) throws JSONException {
        JSONObject copy = new JSONObject(experiment.toString());
        JSONArray groups = (JSONArray) copy.remove("groups");
        if (groups != null && groups.length() > 0) {
            copy.put("abGroup", groups.get(Math.floorMod(userId.hashCode(), groups.length())));
        }
        return copy;
    }

    private static boolean contains(JSONArray values, String value) {
        if (values == null) {
            return false;
        }
        for (int i = 0; i < values.length(); i++) {
            if (value.equals(values.optString(i))) {
                return true;
            }
        }
        return false;
    }
}
