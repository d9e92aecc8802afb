/* Stands in for the servers the app talks to that can't be had here: the app's own API
 * (https://api.crewapp.example/v1/..., see CrewApi) and the crew portals CWP, FLICA and AIMS (CwpPortal,
 * FlicaPortal, AimsPortal). One com.sun.net.httpserver server on 127.0.0.1, answering from the data files
 * in stubs/data, which it reads on every request.
 *
 *   StandInServer server = StandInServer.start(new File(System.getProperty("stubs.dir", "../stubs"), "data"));
 *   System.setProperty("crewapp.api.base", server.baseUrl());
 *   ...
 *   server.stop();
 *
 * From a shell: java -cp CLASSES server.StandInServer [DATA_DIR [PORT]] (prints the base URL, runs until killed). */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final File dataDir;
    private final String baseUrl;
    /** Logged-in sessions: cookie value to "portal path|user". */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** CWP roster revisions confirmed since the start: "airline|user|revision text". */
    final Set<String> confirmedRevisions = ConcurrentHashMap.newKeySet();

    private StandInServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts on a free port of 127.0.0.1. */
    public static StandInServer start(File dataDir) throws IOException {
        return start(dataDir, 0);
    }

    public static StandInServer start(File dataDir, int port) throws IOException {
        StandInServer server = new StandInServer(dataDir, port);
        server.http.start();
        return server;
    }

    /** "http://127.0.0.1:PORT", without a trailing slash. */
    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs/data");
        StandInServer server = start(dir, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.baseUrl());
        new java.util.concurrent.CountDownLatch(1).await();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Call call = new Call(this, exchange);
        try {
            String path = call.path;
            if (path.equals("/v1/crewportal/detail")) CrewApi.portalDetail(call);
            else if (path.startsWith("/v1/weather/fetch/")) CrewApi.weather(call, path.substring("/v1/weather/fetch/".length()));
            else if (path.startsWith("/cwp/")) CwpPortal.handle(call);
            else if (path.equals("/flica") || path.startsWith("/flica/")) FlicaPortal.handle(call);
            else if (path.startsWith("/aims/")) AimsPortal.handle(call);
            else call.send(404, "text/plain", "Not found: " + path);
        } catch (Exception e) {
            call.send(500, "text/plain", "Stand-in server error: " + e);
        } finally {
            exchange.close();
        }
    }

    /** Reads and parses a data file; every request reads it anew, so edits show at once. */
    @SuppressWarnings("unchecked")
    Map<String, Object> data(String fileName) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, fileName).toPath()), StandardCharsets.UTF_8);
        return (Map<String, Object>) Json.parse(text);
    }

    /** Opens a session for the user on the portal rooted at portalPath; the cookie is scoped to that path. */
    void logIn(Call call, String portalPath, String user) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, portalPath + "|" + user);
        call.exchange.getResponseHeaders().add("Set-Cookie", "SID=" + id + "; Path=" + portalPath + "; HttpOnly");
    }

    /** The user logged in on the portal rooted at portalPath, or null. */
    String loggedInUser(Call call, String portalPath) {
        for (String header : call.exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String cookie : header.split(";")) {
                String[] nv = cookie.trim().split("=", 2);
                String session = nv.length == 2 && nv[0].equals("SID") ? sessions.get(nv[1]) : null;
                if (session != null && session.startsWith(portalPath + "|")) return session.substring(portalPath.length() + 1);
            }
        }
        return null;
    }

    // ---- small helpers on the parsed data ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o, String key) {
        Object v = o instanceof Map ? ((Map<String, Object>) o).get(key) : null;
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o, String key) {
        Object v = o instanceof Map ? ((Map<String, Object>) o).get(key) : null;
        return v instanceof List ? (List<Object>) v : Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    static String str(Object o, String key) {
        Object v = o instanceof Map ? ((Map<String, Object>) o).get(key) : null;
        return v == null ? "" : v.toString();
    }

    @SuppressWarnings("unchecked")
    static double num(Object o, String key, double otherwise) {
        Object v = o instanceof Map ? ((Map<String, Object>) o).get(key) : null;
        return v instanceof Number ? ((Number) v).doubleValue() : otherwise;
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One request: its path, query and form parameters, and the ways to answer it. */
    static final class Call {
        final StandInServer server;
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();

        Call(StandInServer server, HttpExchange exchange) throws IOException {
            this.server = server;
            this.exchange = exchange;
            method = exchange.getRequestMethod().toUpperCase();
            path = exchange.getRequestURI().getPath();
            parse(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (method.equals("POST") && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                String[] nv = pair.split("=", 2);
                params.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), nv.length == 2 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
            }
        }

        String param(String name) {
            return params.getOrDefault(name, "");
        }

        void send(int status, String type, String body) throws IOException {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        void html(String body) throws IOException {
            send(200, "text/html", body);
        }

        void json(int status, Object value) throws IOException {
            send(status, "application/json", Json.write(value));
        }

        /** 302 to a path on this server. */
        void redirect(String toPath) throws IOException {
            exchange.getResponseHeaders().set("Location", server.baseUrl + toPath);
            exchange.sendResponseHeaders(302, -1);
        }
    }
}
