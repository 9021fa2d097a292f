/*
 * Stand-in for the servers the app talks to and that can't be had here: remote config, IP lookup,
 * the A/B test server (TeServer), the analytics receiver and BaseLink. One JDK HTTP server on this
 * machine's loopback; tests and the start command run it in the same process. Its data files lie
 * beside it.
 */
package standin;

import com.melteno.common.util.HmacUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StandInServer {
    /** The port the manifest's URLs name; the system property standin.port overrides it. */
    public static final int PORT = Integer.getInteger("standin.port", 18080);

    private static StandInServer instance;

    private final HttpServer server;
    private final JSONObject keys;
    private final JSONArray ipTable;
    private final JSONObject remoteConfig;
    private final List<JSONObject> taEvents = new ArrayList<>();
    private final List<JSONObject> baseLinkEvents = new ArrayList<>();

    /**
     * Starts the server once per process; later calls return the running one.
     */
    public static synchronized StandInServer start() throws IOException, JSONException {
        if (instance == null) {
            instance = new StandInServer();
        }
        return instance;
    }

    private StandInServer() throws IOException, JSONException {
        keys = new JSONObject(read("keys.json"));
        ipTable = new JSONArray(read("ip_table.json"));
        remoteConfig = new JSONObject(read("config.json"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/config", exchange -> reply(exchange, 200, remoteConfig.toString()));
        server.createContext("/ip", exchange -> handle(exchange, this::lookUpIp));
        server.createContext("/ta", exchange -> handle(exchange, this::receiveTa));
        server.createContext("/baselink", exchange -> handle(exchange, this::receiveBaseLink));
        server.createContext("/te", new TeServer(new JSONObject(read("te_data.json"))));
        server.start();
        log("listening on " + server.getAddress());
    }

    /** The analytics events received so far, oldest first. */
    public synchronized List<JSONObject> taEvents() {
        return new ArrayList<>(taEvents);
    }

    /** The BaseLink events whose signature matched, oldest first. */
    public synchronized List<JSONObject> baseLinkEvents() {
        return new ArrayList<>(baseLinkEvents);
    }

    private void lookUpIp(HttpExchange exchange) throws IOException, JSONException {
        InetAddress caller = exchange.getRemoteAddress().getAddress();
        for (int i = 0; i < ipTable.length(); i++) {
            JSONObject row = ipTable.getJSONObject(i);
            if (inCidr(caller, row.getString("cidr"))) {
                JSONObject answer = new JSONObject()
                        .put("ip", caller.getHostAddress())
                        .put("country_code", row.getString("country_code"))
                        .put("vpn", row.getBoolean("vpn"))
                        .put("hosting", row.getBoolean("hosting"));
                reply(exchange, 200, answer.toString());
                return;
            }
        }
        reply(exchange, 404, "{\"error\":\"unknown address\"}");
    }

    /**
     * Runs one handler; a body that is no JSON gets 400.
     */
    private static void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            handler.handle(exchange);
        } catch (JSONException e) {
            reply(exchange, 400, "{\"error\":\"bad json\"}");
        }
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException, JSONException;
    }

    static boolean inCidr(InetAddress address, String cidr) throws IOException {
        String[] parts = cidr.split("/");
        byte[] net = InetAddress.getByName(parts[0]).getAddress();
        byte[] ip = address.getAddress();
        if (net.length != ip.length) {
            return false;
        }
        int bits = Integer.parseInt(parts[1]);
        for (int i = 0; i < bits; i++) {
            int mask = 0x80 >> (i % 8);
            if ((net[i / 8] & mask) != (ip[i / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    private void receiveTa(HttpExchange exchange) throws IOException, JSONException {
        JSONObject event = new JSONObject(body(exchange));
        synchronized (this) {
            taEvents.add(event);
        }
        log("ta " + event);
        reply(exchange, 200, "{\"code\":0}");
    }

    private void receiveBaseLink(HttpExchange exchange) throws IOException, JSONException {
        String body = body(exchange);
        String sign = exchange.getRequestHeaders().getFirst("X-Sign");
        if (!HmacUtil.hmacSha256Hex(keys.getString("baselink_sign_key"), body).equals(sign)) {
            log("baselink refused: bad signature");
            reply(exchange, 403, "{\"code\":403}");
            return;
        }
        JSONObject event = new JSONObject(body);
        synchronized (this) {
            baseLinkEvents.add(event);
        }
        log("baselink " + event);
        reply(exchange, 200, "{\"code\":0}");
    }

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void log(String line) {
        System.out.println("[stand-in server] " + line);
    }

    private static String read(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("missing data file " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
