package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-ins for every server the app calls, started together on this machine:
 * <ul>
 * <li>https 127.0.0.1:443: the service API under BuildConfig.BASE_URL (host m.cab-service.example, see {@link Api}),
 * DriverLogger's /exception, the long-polling server https://lp.cab-service.example/event ({@link Events}) and the
 * geocoder https://geo.cabs.example/seek/ ({@link Geocoder});</li>
 * <li>http 127.0.0.1:80: the same API and the control endpoints /stub/* for a person (see {@link Dispatcher}).</li>
 * </ul>
 * The JVM finds them through stubs/hosts and trusts their key through stubs/stubs.p12 (surefire's argLine).
 * Tests: {@code Stubs s = Stubs.start(); s.reset(); ... s.requests("put_order"); s.dispatcher.move(oid, "driving");}
 */
public final class Stubs {
    public static final String API_HOST = "m.cab-service.example";
    public static final String LP_HOST = "lp.cab-service.example";
    public static final String GEO_HOST = "geo.cabs.example";
    private static final Pattern API_PATH = Pattern.compile("^(/service-json/[^/]+/[^/]+/)client/([a-z_]+)$");
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static Stubs instance;

    public final Events events = new Events();
    public final Api api = new Api(events);
    public final Dispatcher dispatcher = new Dispatcher(api, events);
    public final Geocoder geo = new Geocoder(new File(keystore().getParentFile(), "addresses.tsv"));
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Reply> failures = new ConcurrentHashMap<>();
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;
    private boolean verbose;

    private Stubs() {
    }

    /**
     * Starts both servers once and returns the running stand-ins; later calls return the same ones.
     */
    public static synchronized Stubs start() {
        if (instance == null) {
            instance = new Stubs();
        }
        if (instance.http == null) {
            try {
                instance.bind();
            } catch (Exception e) {
                throw new IllegalStateException("stubs: cannot start", e);
            }
        }
        return instance;
    }

    /** Stops both servers; held long-polls answer at once. start() binds again. */
    public synchronized void stop() {
        events.close();
        if (http != null) {
            http.stop(0);
            https.stop(0);
            pool.shutdownNow();
        }
        http = null;
        https = null;
    }

    /** Forgets clients, sessions, orders, events, SMS, requests and planned failures (between tests). */
    public void reset() {
        api.reset();
        events.reset();
        requests.clear();
        failures.clear();
    }

    /** Every request received, oldest first. */
    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Requests to one method, e.g. "register", "put_order", "event", "back", "exception". */
    public List<Request> requests(String name) {
        List<Request> result = new ArrayList<>();
        for (Request r : requests) {
            if (r.name.equals(name)) {
                result.add(r);
            }
        }
        return result;
    }

    /** The latest request to a method, or null. */
    public Request last(String name) {
        List<Request> list = requests(name);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The next request to the method gets this status and body (null body: none) instead of its answer. */
    public void failNext(String name, int status, String body) {
        failures.put(name, new Reply(status, body == null ? "" : body));
    }

    private static File keystore() {
        return new File(System.getProperty("stubs.keystore", "stubs/stubs.p12")).getAbsoluteFile();
    }

    private void bind() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore())) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, PASSWORD);
        // The first provider's TLS: Conscrypt under Robolectric (there the JDK's own TLS fails to set up its EC groups)
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        } catch (IOException e) {
            h.stop(0);
            throw e;
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newCachedThreadPool();
        h.createContext("/", handler("api"));
        s.createContext("/", handler("ssl"));
        h.setExecutor(pool);
        s.setExecutor(pool);
        events.open();
        h.start();
        s.start();
        http = h;
        https = s;
    }

    private HttpHandler handler(final String server) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                Reply reply;
                try {
                    Request r = new Request(server, ex);
                    requests.add(r);
                    if (verbose) {
                        System.out.println("[stubs] " + r);
                    }
                    Reply fail = failures.remove(r.name);
                    reply = fail != null ? fail : route(r);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = Reply.error(500, String.valueOf(e));
                }
                reply.send(ex);
            }
        };
    }

    private Reply route(Request r) throws Exception {
        String p = r.path;
        if (r.server.equals("ssl")) {
            if (p.equals("/event")) {
                return Reply.json(events.poll(r.params));
            }
            if (p.startsWith("/seek/")) {
                return geo.seek(r.name, r.params);
            }
        }
        if (p.equals("/exception")) {
            System.out.println("[stubs] exception from the app: " + r.params);
            return new Reply(200, "ok");
        }
        if (p.startsWith("/stub/")) {
            try {
                return control(r);
            } catch (IllegalArgumentException | JSONException e) {
                return Reply.error(400, e.getMessage());
            }
        }
        Matcher m = API_PATH.matcher(p);
        return m.matches() ? api.call(m.group(1), m.group(2), r) : Reply.error(404, "Нет такого метода");
    }

    /** The control endpoints for a person (curl). */
    private Reply control(Request r) throws Exception {
        JSONObject p = r.params;
        switch (r.name) {
            case "dispatch":
                Map<String, String> extra = new LinkedHashMap<>();
                for (String k : new String[]{"driver", "car", "color", "number", "phone", "lat", "lon", "tag", "payment"}) {
                    if (p.has(k)) {
                        extra.put(k, p.getString(k));
                    }
                }
                return Reply.json(dispatcher.move(p.optString("order", dispatcher.lastOrderId()), p.getString("status"), extra));
            case "points":
                dispatcher.position(p.optString("order", dispatcher.lastOrderId()), p.getDouble("lat"), p.getDouble("lon"));
                return Reply.json(dispatcher.order(p.optString("order", dispatcher.lastOrderId())));
            case "event":
                JSONObject event = new JSONObject(p.toString());
                event.remove("cid");
                dispatcher.push(p.getInt("cid"), event);
                return Reply.json(event);
            case "orders":
                return Reply.json(new JSONObject().put("list", api.orders()));
            case "reset":
                reset();
                return Reply.json(new JSONObject().put("status", "ok"));
            default:
                return Reply.error(404, "Нет такого метода");
        }
    }

    /** A JSON object from key, value pairs. */
    static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Starts the stand-ins for a person (the app, curl): mvn -q test-compile exec:java -Dexec.mainClass=stubs.Stubs -Dexec.classpathScope=test */
    public static void main(String[] args) throws Exception {
        Stubs s = start();
        s.verbose = true;
        System.out.println("[stubs] https://" + API_HOST + ", https://" + LP_HOST + "/event and https://"
                + GEO_HOST + "/seek/ (127.0.0.1:443) are up; control: POST http://127.0.0.1/stub/dispatch?order=ID&status=driving");
        Thread.currentThread().join();
    }

    /** One request received: where it went and what it carried. */
    public static final class Request {
        /** "api" (http :80) or "ssl" (https :443: the app's API, long-polling and geocoder). */
        public final String server;
        public final String method;
        public final String path;
        /** The last path segment: the method called, e.g. "config", "put_order", "event", "geostreet". */
        public final String name;
        public final String body;
        /** The JSON body, or the form or query parameters as strings. */
        public final JSONObject params;
        /** The Cookie header, or "". */
        public final String cookie;
        /** The Content-Type header, or null. */
        public final String contentType;

        Request(String server, HttpExchange ex) throws IOException, JSONException {
            this.server = server;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            name = path.substring(path.lastIndexOf('/') + 1);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            body = out.toString("UTF-8");
            String c = ex.getRequestHeaders().getFirst("Cookie");
            cookie = c == null ? "" : c;
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            JSONObject json = null;
            if (body.trim().startsWith("{")) {
                try {
                    json = new JSONObject(body);
                } catch (JSONException ignored) {
                }
            }
            params = json != null ? json : form(body, form(ex.getRequestURI().getRawQuery(), new JSONObject()));
        }

        private static JSONObject form(String s, JSONObject into) throws IOException, JSONException {
            if (s != null && !s.isEmpty()) {
                for (String pair : s.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return into;
        }

        /** A value of the cookie header, or null. */
        public String cookie(String key) {
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(key)) {
                    return kv[1];
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params + (cookie.isEmpty() ? "" : " cookie: " + cookie);
        }
    }

    /** An answer: status, body and headers. */
    static final class Reply {
        final int status;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        static Reply json(JSONObject o) {
            return json(200, o);
        }

        static Reply json(int status, JSONObject o) {
            return new Reply(status, o.toString()).with("Content-Type", "application/json; charset=utf-8");
        }

        /** The error shape ApiHelper and MelleliaGeo read: {"status":"error","message":...}. */
        static Reply error(int status, String message) {
            return json(status, obj("status", "error", "message", message));
        }

        Reply with(String header, String value) {
            headers.put(header, value);
            return this;
        }

        void send(HttpExchange ex) throws IOException {
            byte[] b = body.getBytes("UTF-8");
            for (Map.Entry<String, String> h : headers.entrySet()) {
                ex.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            if (b.length > 0) {
                OutputStream out = ex.getResponseBody();
                out.write(b);
            }
            ex.close();
        }
    }
}
