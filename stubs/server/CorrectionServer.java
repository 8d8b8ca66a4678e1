/*
 * Stand-in for the correction server (it can't be had here): a small HTTP server on this machine
 * that keeps sessions for the subscription tokens it knows. Every request is a POST with a JSON
 * body and gets a JSON answer:
 *   /register  {token, ...}        a known token gets a session: sessionToken, sessionLifetime
 *                                  (minutes until the client renews), operatingList, orgID;
 *                                  any other token 401
 *   /renew     {sessionToken}      a live session is replaced by a new one; else 401
 *   /location  {sessionToken, ...} the observation is kept for a live session; else 401
 *   /terminate {sessionToken}      the session ends
 * Start: java stubs/server/CorrectionServer.java <port> <subscription token>...
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CorrectionServer {
    private static final String OPERATING_LIST = "[{\"constellation\":\"L1\"},{\"constellation\":\"L2\"},{\"constellation\":\"ADR\"}]";

    private final HttpServer http;
    private final int lifetimeMinutes;
    private final String orgId;
    private final Set<String> subscriptionTokens;
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());
    /** Each request as "/path body", in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** Listens on 127.0.0.1 at port (0: any free port). */
    public CorrectionServer(int port, int lifetimeMinutes, String orgId, String... subscriptionTokens) throws IOException {
        this.lifetimeMinutes = lifetimeMinutes;
        this.orgId = orgId;
        this.subscriptionTokens = new HashSet<>(Arrays.asList(subscriptionTokens));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int liveSessions() {
        return sessions.size();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path + " " + body);
        String session = field(body, "sessionToken");
        String answer = null;
        switch (path) {
            case "/register":
                if (subscriptionTokens.contains(field(body, "token"))) answer = newSession();
                break;
            case "/renew":
                if (sessions.remove(session)) answer = newSession();
                break;
            case "/location":
                if (sessions.contains(session)) answer = "{\"received\":true}";
                break;
            case "/terminate":
                sessions.remove(session);
                answer = "{}";
                break;
            default:
                break;
        }
        byte[] bytes = (answer == null ? "{\"error\":\"unauthorized\"}" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 401 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String newSession() {
        String token = UUID.randomUUID().toString();
        sessions.add(token);
        return "{\"sessionToken\":\"" + token + "\",\"sessionLifetime\":" + lifetimeMinutes
                + ",\"operatingList\":" + OPERATING_LIST + ",\"orgID\":\"" + orgId + "\"}";
    }

    /** A string field of a flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    public static void main(String[] args) throws IOException {
        CorrectionServer server = new CorrectionServer(Integer.parseInt(args[0]), 30, "org-1",
                Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Correction server on http://127.0.0.1:" + server.port());
    }
}
