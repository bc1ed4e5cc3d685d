// Stand-in for the SDK's own back end (an ad service that cannot be had here): a small HTTP server on
// 127.0.0.1 that answers the SDK's installation, ad request, IP status and request analytics posts,
// its tracking urls and its bundle and media files, from backend/backend-data.json on the class path.
// "{base}" in the data becomes this server's own address. It sets a session cookie and records every
// request it receives, so that a test or a run can show them.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {

    /** One request as received: method, path with query, body text ("" when none), Cookie header ("" when none). */
    public record Request(String method, String path, String body, String cookie) {
        @Override
        public String toString() {
            return method + " " + path + (cookie.isEmpty() ? "" : "  [Cookie: " + cookie + "]")
                    + (body.isEmpty() ? "" : "\n    " + body);
        }
    }

    private static final String API = "/api/v1/";
    private static final String COOKIE = "adivery_session";

    private final HttpServer server;
    private final ExecutorService executor;
    private final JSONObject data;
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger sessions = new AtomicInteger();
    private volatile Consumer<Request> listener;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        try {
            data = new JSONObject(resourceText("backend/backend-data.json").replace("{base}", root()));
        } catch (JSONException e) {
            server.stop(0);
            throw new IOException("backend-data.json is not valid JSON", e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    /** The value for the system property "adivery.endpoint", e.g. http://127.0.0.1:PORT/api/v1/. */
    public String baseUrl() {
        return root() + API.substring(1);
    }

    /** The requests received so far, oldest first. */
    public List<Request> received() {
        return List.copyOf(received);
    }

    /** The data served, live: a test may change a value (e.g. ip_status.verified, cache_time) before its request. */
    public JSONObject data() {
        return data;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            Request request = new Request(ex.getRequestMethod(), ex.getRequestURI().toString(), body,
                    cookie == null ? "" : cookie);
            received.add(request);
            Consumer<Request> l = listener;
            if (l != null) l.accept(request);
            // Every answer carries the session cookie until the client sends it back.
            if (cookie == null || !cookie.contains(COOKIE + "=")) {
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=s" + sessions.incrementAndGet() + "; Path=/");
            }
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(API)) {
                api(ex, path.substring(API.length()), body);
            } else if (path.startsWith("/files/")) {
                file(ex, path.substring("/files/".length()));
            } else if (path.startsWith("/track/")) {
                send(ex, 200, "text/plain", new byte[0]);
            } else if (path.startsWith("/landing/")) {
                send(ex, 200, "text/html; charset=utf-8",
                        ("<!DOCTYPE html><title>Landing</title><p>Landing page " + path.substring(9) + "</p>")
                                .getBytes(StandardCharsets.UTF_8));
            } else {
                json(ex, 404, errors("Not found"));
            }
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) {
                send(ex, 500, "application/json", "{\"errors\":[\"Internal error\"]}".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String endpoint, String body) throws IOException, JSONException {
        if (!"POST".equals(ex.getRequestMethod())) {
            json(ex, 405, errors("Use POST"));
            return;
        }
        JSONObject req;
        try {
            req = new JSONObject(body.isEmpty() ? "{}" : body);
        } catch (JSONException e) {
            json(ex, 400, errors("Body is not a JSON object"));
            return;
        }
        switch (endpoint) {
            case "installation" -> {
                JSONObject app = data.getJSONObject("apps").optJSONObject(req.optString("app_id"));
                if (app == null) json(ex, 400, errors("App id not found"));
                else json(ex, 200, app.getJSONObject("installation"));
            }
            case "ad-request" -> {
                JSONObject placement = data.getJSONObject("placements").optJSONObject(req.optString("placement_id"));
                if (placement == null || !placement.optBoolean("active")) {
                    json(ex, 400, errors("Placement id not active"));
                    return;
                }
                JSONObject res = new JSONObject().put("networks", placement.getJSONArray("networks"));
                JSONObject events = placement.optJSONObject("events");
                if (events != null) res.put("events", events);
                json(ex, 200, res);
            }
            case "ip-status" -> json(ex, 200, data.getJSONObject("ip_status"));
            case "request-analytics" -> {
                JSONArray items = req.optJSONArray("items");
                json(ex, 200, new JSONObject().put("received", items == null ? 0 : items.length()));
            }
            default -> json(ex, 404, errors("Unknown endpoint " + endpoint));
        }
    }

    private void file(HttpExchange ex, String name) throws IOException, JSONException {
        byte[] bytes = null;
        if (!name.contains("..") && !name.contains("/")) {
            try (InputStream in = BackendServer.class.getClassLoader().getResourceAsStream("backend/files/" + name)) {
                if (in != null) bytes = in.readAllBytes();
            }
        }
        if (bytes == null) {
            json(ex, 404, errors("Not found"));
            return;
        }
        String type = name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".xml") ? "application/xml"
                : "application/octet-stream";
        send(ex, 200, type, bytes);
    }

    private static JSONObject errors(String message) throws JSONException {
        return new JSONObject().put("errors", new JSONArray().put(message));
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String resourceText(String name) throws IOException {
        try (InputStream in = BackendServer.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IOException(name + " is not on the class path");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Starts on the port given (default: any free port), prints the base url and each request as it arrives. */
    public static void main(String[] args) throws Exception {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        backend.listener = r -> System.out.println(r);
        System.out.println("Back-end stand-in listening; set -Dadivery.endpoint=" + backend.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }
}
