/*
 * Stand-in for the backend behind Config.API_URL, which can't be had here: a small HTTP server on
 * loopback that records the purchases the app reports.
 *   POST /api/purchases/acknowledge_internally_google_purchase/  (form fields token, user_id)
 * Run: java -cp target/classes backend.BackendStandIn PORT
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendStandIn {

    static final String ACKNOWLEDGE_PATH = "/api/purchases/acknowledge_internally_google_purchase/";

    private final HttpServer server;
    private final Map<String, List<String>> tokensByUser = new HashMap<>();

    public BackendStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendStandIn backend = new BackendStandIn(Integer.parseInt(args[0]));
        System.out.println("Backend stand-in on http://127.0.0.1:" + backend.port() + "/api/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The tokens recorded for this user, in the order they came. */
    public synchronized List<String> tokensOf(String userId) {
        return new ArrayList<>(tokensByUser.getOrDefault(userId, List.of()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals(ACKNOWLEDGE_PATH)) {
            answer(exchange, 404, "not found");
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        String token = form.get("token"), userId = form.get("user_id");
        if (token == null || userId == null) {
            answer(exchange, 400, "token and user_id are required");
            return;
        }
        synchronized (this) {
            tokensByUser.computeIfAbsent(userId, id -> new ArrayList<>()).add(token);
        }
        answer(exchange, 200, "recorded token " + token + " for user " + userId);
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
