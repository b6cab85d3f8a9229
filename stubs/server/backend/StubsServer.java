/*
 * Replacement of the app's back-end servers (outage notice, version check, start-page images, files), which
 * can't be had here. It runs on 127.0.0.1 (port: system property stubs.port, default 18080), answers each
 * request from its own data files in stubs/data (system property stubs.dir points at stubs/), and serves
 * stubs/data/files/ as static files with Range support. Tests and the start command run it.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StubsServer {

    /** Answers one request of an endpoint; a null answer is a 404. */
    public interface Endpoint {
        String answer(StubsServer server, Map<String, String> params, HttpExchange exchange) throws Exception;
    }

    /** JVM-wide key of the one bound server: each Robolectric sandbox loads this class anew, the port is one. */
    private static final String SERVER_KEY = "stubs.http";
    private static StubsServer running;

    private final Map<String, Endpoint> endpoints = new HashMap<>();

    private StubsServer() {
        SplashApi.register(this);
        MiniAppApi.register(this);
        OfflineApi.register(this);
    }

    /**
     * Starts the server once per JVM (port and data folder from system properties stubs.port, stubs.dir) and
     * returns it, serving from stubs/data again.
     */
    public static StubsServer start() throws IOException {
        synchronized (System.getProperties()) {
            File stubs = new File(System.getProperty("stubs.dir", "stubs"));
            System.setProperty("stubs.data", new File(stubs, "data").getPath());
            if (running == null) {
                running = new StubsServer();
            }
            if (System.getProperties().get(SERVER_KEY) == null) {
                int port = Integer.parseInt(System.getProperty("stubs.port", "18080"));
                HttpServer http;
                try {
                    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                } catch (java.net.BindException e) {
                    throw new IOException("port " + port + " is taken: build with -Dstubs.port=<a free port>", e);
                }
                final StubsServer server = running;
                http.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        server.serve(exchange);
                    }
                });
                http.start();
                System.getProperties().put(SERVER_KEY, http);
            }
            return running;
        }
    }

    /** Stops the server, as a back end that does not answer; the next {@link #start()} starts it again. */
    public static void stop() {
        synchronized (System.getProperties()) {
            HttpServer http = (HttpServer) System.getProperties().remove(SERVER_KEY);
            if (http != null) {
                http.stop(0);
            }
        }
    }

    /** Serves from another data folder (a test's own), until the next {@link #start()}. */
    public StubsServer useData(File dir) {
        System.setProperty("stubs.data", dir.getPath());
        return this;
    }

    public void route(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    public File data(String name) {
        return new File(System.getProperty("stubs.data"), name);
    }

    public JSONObject readJson(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(data(name).toPath()), StandardCharsets.UTF_8));
    }

    /** The server's own base URL as the client reached it, e.g. http://127.0.0.1:18080/ */
    public static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + host + "/";
    }

    /** The first record of a data list whose fields equal the request's values for the given keys. */
    public static JSONObject match(JSONArray records, Map<String, String> params, String... keys) {
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            boolean same = record != null;
            for (int k = 0; same && k < keys.length; k++) {
                same = record.optString(keys[k]).equals(params.get(keys[k]) == null ? "" : params.get(keys[k]));
            }
            if (same) {
                return record;
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> params = new LinkedHashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] body = readAll(exchange.getRequestBody());
                // the raw body, for endpoints that take JSON or multipart bodies (not form fields)
                exchange.setAttribute("body", body);
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type == null || !(type.startsWith("application/json") || type.startsWith("multipart/"))) {
                    parse(new String(body, StandardCharsets.UTF_8), params);
                }
            }
            Endpoint endpoint = endpoints.get(path);
            if (endpoint != null) {
                String answer = endpoint.answer(this, params, exchange);
                if (answer == null) {
                    if (exchange.getResponseCode() == -1) { // else the endpoint answered itself
                        send(exchange, 404, "text/plain", new byte[0]);
                    }
                } else {
                    send(exchange, 200, "application/json;charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            File file = new File(data("files"), path);
            if (!file.isFile() || !file.getCanonicalPath().startsWith(data("files").getCanonicalPath())) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            sendFile(exchange, file);
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        long length = file.length();
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String start = range.substring(6, range.indexOf('-'));
            from = start.isEmpty() ? 0 : Long.parseLong(start);
        }
        if (from > length) {
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        byte[] body = new byte[(int) (length - from)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            in.readFully(body);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        String type = Files.probeContentType(file.toPath());
        send(exchange, range != null ? 206 : 200, type == null ? "application/octet-stream" : type, body);
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void parse(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
