/*
 * Replacement server for the two outside APIs that the app calls and that can't be had here: the
 * catalogue feeds (https://catalog.example/api/popular) and the player list
 * (https://kadr-balancer.example/api/players). It serves both over HTTPS on 127.0.0.1:443 from a
 * JSON data file named on its command line, read again for every request:
 *
 *   {"popular": {"films": [items], "series": [items], "anime": [items]},
 *    "players": {"<kinopoisk id>": [player entries] or {"status": 429, "retryAfter": "30"}}}
 *
 * /api/popular?type=T&page=N answers {"data":{"items":[...]}} with page N (20 items a page) of
 * feed T, or 404 when the data file has no such feed. /api/players?kinopoisk=ID answers
 * {"data":[...]} with the entries for ID (an empty list for an unknown id), or the status (and
 * Retry-After) that the data file gives for it. The app reaches the server through JVM settings:
 * -Djdk.net.hosts.file (stubs/hosts) and a trust store holding the certificate in the key store
 * named by -Dstub.keystore (both made by the build).
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer implements AutoCloseable {
    private static final int PAGE_SIZE = 20;

    private final HttpsServer server;
    private final Path dataFile;

    private ApiServer(Path dataFile, int port) throws IOException, GeneralSecurityException {
        this.dataFile = dataFile;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/api/popular", exchange -> answer(exchange, this::popular));
        server.createContext("/api/players", exchange -> answer(exchange, this::players));
        server.start();
    }

    /** Starts the server for the data file on 127.0.0.1 at the given port. */
    public static ApiServer start(Path dataFile, int port)
            throws IOException, GeneralSecurityException {
        return new ApiServer(dataFile, port);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ApiServer DATA_FILE [PORT]");
            System.exit(2);
        }
        start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("API replacement serving " + args[0]);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private Reply popular(Map<String, String> query) throws IOException, JSONException {
        JSONObject feeds = data().optJSONObject("popular");
        JSONArray feed = feeds == null ? null : feeds.optJSONArray(query.getOrDefault("type", ""));
        if (feed == null) return new Reply(404, new JSONObject().put("error", "unknown type"), null);
        int page = Math.max(1, parseInt(query.get("page"), 1));
        JSONArray items = new JSONArray();
        for (int index = (page - 1) * PAGE_SIZE;
                index < feed.length() && items.length() < PAGE_SIZE; index++) {
            items.put(feed.get(index));
        }
        return new Reply(200, new JSONObject().put("data", new JSONObject().put("items", items)), null);
    }

    private Reply players(Map<String, String> query) throws IOException, JSONException {
        JSONObject players = data().optJSONObject("players");
        Object entry = players == null ? null : players.opt(query.getOrDefault("kinopoisk", ""));
        if (entry instanceof JSONObject failure) {
            int status = failure.optInt("status", 500);
            return new Reply(status, new JSONObject().put("error", status),
                    failure.has("retryAfter") ? failure.optString("retryAfter") : null);
        }
        JSONArray list = entry instanceof JSONArray found ? found : new JSONArray();
        return new Reply(200, new JSONObject().put("data", list), null);
    }

    private JSONObject data() throws IOException, JSONException {
        return new JSONObject(Files.readString(dataFile, StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        Reply reply;
        try {
            reply = handler.handle(query(exchange.getRequestURI().getRawQuery()));
        } catch (JSONException error) {
            reply = new Reply(500, new JSONObject(), null);
        }
        byte[] body = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (reply.retryAfter != null) exchange.getResponseHeaders().set("Retry-After", reply.retryAfter);
        exchange.sendResponseHeaders(reply.status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("stub.keystorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private interface Handler {
        Reply handle(Map<String, String> query) throws IOException, JSONException;
    }

    private record Reply(int status, JSONObject body, String retryAfter) {
    }
}
