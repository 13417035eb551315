/*
 * Stand-in for the SDK's backend (the game's server is not rebuilt): one small HTTP server on
 * 127.0.0.1, built on the JDK's com.sun.net.httpserver. Each path that the code calls has a Route
 * that answers {"code":0,"data":...} computed from the request's values and from what earlier
 * requests stored in this server's memory; a Route's Fail answers {"code":c,"msg":m}, and a path
 * without a Route gets HTTP 404. The routes live in one file per area of this package, each
 * registered by one line in the constructor. With a key store it also serves the same routes over
 * TLS (startHttps), for hosts that the code writes out in full and that jdk.net.hosts.file maps here.
 */
package local.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    public static final int DEFAULT_PORT = 18080;

    /** Answers one path: the "data" value, a Reply for any other body, or a thrown Fail. */
    public interface Route {
        Object handle(Request request) throws Exception;
    }

    /** An error answer {"code":code,"msg":msg} with HTTP 200, as the backend gives it. */
    public static class Fail extends RuntimeException {
        public final int code;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A body sent as it is. */
    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(JSONObject json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request as it arrived: path, headers, and the query and form values. */
    public static class Request {
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();

        Request(HttpExchange exchange, byte[] body) {
            this.path = exchange.getRequestURI().getPath();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            parseForm(exchange.getRequestURI().getRawQuery());
            String type = header("content-type");
            if (type == null || type.contains("x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        /** Values are decoded where they are encoded; a value that is not (a bare %) stays raw. */
        private void parseForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (Exception ignored) {
                }
                if (!key.isEmpty() && !params.containsKey(key)) {
                    params.put(key, value);
                }
            }
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> tables = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "backend-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private HttpServer http;
    private HttpsServer https;
    /** The time that time-dependent answers (play time, creation times) are computed from. */
    public volatile Clock clock = Clock.systemDefaultZone();

    public BackendServer() {
        AccountRoutes.register(this);
        OrderRoutes.register(this);
        LogRoutes.register(this);
        AdvertRoutes.register(this);
        TapTapRoutes.register(this);
        UpdateRoutes.register(this);
    }

    /** Starts a server with every route on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.serve(server.http);
        return server;
    }

    /**
     * Serves the same routes over TLS on 127.0.0.1 with the key in a PKCS12 or JKS key store (made at
     * build time); port 0 picks a free port.
     */
    public BackendServer startHttps(int port, String keyStorePath, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serve(https);
        return this;
    }

    private void serve(HttpServer server) {
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** The base URL, e.g. http://127.0.0.1:18080, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
        executor.shutdownNow();
    }

    /** Registers the answer for a path; a later registration of the same path replaces it. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** A named table of this server's shared in-memory state, created empty on first use. */
    public Map<String, Object> table(String name) {
        return tables.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    /** The next number of a named sequence, starting at first. */
    public long nextId(String name, long first) {
        return counters.computeIfAbsent(name, k -> new AtomicLong(first - 1)).incrementAndGet();
    }

    /** The requests received so far on a path, oldest first. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.equals(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange, exchange.getRequestBody().readAllBytes());
            synchronized (requests) {
                requests.add(request);
            }
            Route route = routes.get(request.path);
            if (route == null) {
                reply = new Reply(404, "application/json; charset=utf-8",
                        failJson(404, "no route " + request.path).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                Object result = route.handle(request);
                reply = result instanceof Reply ? (Reply) result
                        : Reply.json(new JSONObject().put("code", 0).put("data", result == null ? new JSONObject() : JSONObject.wrap(result)));
            }
        } catch (Fail fail) {
            reply = Reply.json(failJson(fail.code, fail.getMessage()));
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static JSONObject failJson(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the stand-in until the process ends: [port [https-port key-store password]], by default
     * http://127.0.0.1:18080.
     */
    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("backend stand-in at " + server.url());
        if (args.length > 3) {
            server.startHttps(Integer.parseInt(args[1]), args[2], args[3].toCharArray());
            System.out.println("backend stand-in TLS port " + server.httpsPort());
        }
        Thread.currentThread().join();
    }
}
