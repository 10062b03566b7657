// Stand-in for the LKShift web service at https://shiftapp.example, for tests and runs only: an HTTPS
// server on 127.0.0.1:443 with the calls that PushDevice makes. Its certificate is the one that
// javax.net.ssl.keyStore names; jdk.net.hosts.file maps shiftapp.example to this machine.
package shiftapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebService {
    public static final String ORIGIN = "https://shiftapp.example";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final HttpsServer server;
    // Cookie -> {person id, CSRF token}
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> tokens = new ConcurrentHashMap<>();

    public WebService() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** Signs the person in and returns the session cookie, "roster_session=" and 64 hex chars. */
    public String signIn(String person) {
        String cookie = "roster_session=" + random(32);
        sessions.put(cookie, new String[] {person, random(16)});
        return cookie;
    }

    /** The push tokens registered for the person. */
    public Set<String> tokens(String person) {
        return tokens.computeIfAbsent(person, key -> ConcurrentHashMap.newKeySet());
    }

    public void stop() {
        server.stop(0);
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] session = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        try {
            if (session == null) {
                answer(exchange, 401, new JSONObject());
            } else if (path.equals("/api/session") && !post) {
                answer(exchange, 200, new JSONObject().put("csrf", session[1])
                        .put("actor", new JSONObject().put("id", session[0])));
            } else if (!path.equals("/api/push-devices")) {
                answer(exchange, 404, new JSONObject());
            } else if (!post) {
                answer(exchange, 200, new JSONObject().put("fcm", true));
            } else if (!ORIGIN.equals(exchange.getRequestHeaders().getFirst("Origin"))
                    || !session[1].equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) {
                answer(exchange, 403, new JSONObject());
            } else {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                String token = body.getString("token");
                if (!"fcm".equals(body.getString("platform"))) {
                    answer(exchange, 400, new JSONObject());
                } else if ("register".equals(body.getString("operation"))) {
                    tokens(session[0]).add(token);
                    answer(exchange, 200, new JSONObject().put("registered", true));
                } else if ("remove".equals(body.getString("operation"))) {
                    answer(exchange, 200, new JSONObject().put("removed", tokens(session[0]).remove(token)));
                } else {
                    answer(exchange, 400, new JSONObject());
                }
            }
        } catch (JSONException exception) {
            answer(exchange, 400, new JSONObject());
        }
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
