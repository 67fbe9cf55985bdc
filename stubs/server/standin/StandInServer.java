// Stand-in for every server the app reaches over the network -- the game's API server and its
// photo store, Google's static-map and geocoding services and Twitter's OAuth endpoints -- for
// tests and local runs. One HTTP (127.0.0.1:80) and one HTTPS (127.0.0.1:443) listener; the game
// API answers over HTTPS only. The app's host names are pointed here by stubs/hosts. All state is
// in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** Every request and every test-facing read runs under this lock. */
    static final Object LOCK = new Object();
    private static boolean started;

    /** A parsed request: method, path, query and form parameters merged (form wins), headers. */
    static final class Req {
        final String method, path;
        final Map<String, String> params = new HashMap<>();
        final HttpExchange x;

        Req(HttpExchange x) throws Exception {
            this.x = x;
            method = x.getRequestMethod();
            path = x.getRequestURI().getRawPath();
            parseForm(x.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            String type = x.getRequestHeaders().getFirst("Content-Type");
            byte[] body;
            try (InputStream in = x.getRequestBody()) { body = in.readAllBytes(); }
            if (body.length > 0 && (type == null || type.contains("form-urlencoded"))) {
                Charset cs = StandardCharsets.ISO_8859_1; // Apache HttpClient's default for forms
                if (type != null && type.contains("charset=")) cs = Charset.forName(type.replaceAll(".*charset=([^;\\s]+).*", "$1"));
                parseForm(new String(body, StandardCharsets.ISO_8859_1), cs);
            }
        }

        private void parseForm(String raw, Charset cs) {
            if (raw == null) return;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq), cs), eq < 0 ? "" : decode(pair.substring(eq + 1), cs));
            }
        }

        private static String decode(String s, Charset cs) {
            try { return URLDecoder.decode(s, cs); } catch (IllegalArgumentException e) { return s; }
        }

        String p(String name) { return params.get(name); }

        String header(String name) { return x.getRequestHeaders().getFirst(name); }
    }

    /** A response; location is set for redirects. */
    record Resp(int code, String type, byte[] body, String location) {
        static Resp json(Object json) { return new Resp(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8), null); }
        static Resp text(int code, String type, String text) { return new Resp(code, type, text.getBytes(StandardCharsets.UTF_8), null); }
    }

    public static void main(String[] args) throws Exception {
        start();
        if (!started) System.exit(1);
        Thread.currentThread().join();
    }

    /** Starts both listeners once per JVM; if another copy already holds the ports, it leaves them to it. */
    public static synchronized void start() {
        if (started) return;
        HttpServer http = null;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            http.createContext("/", StandInServer::handle);
            https.createContext("/", StandInServer::handle);
            http.start();
            https.start();
            started = true;
            System.out.println("[standin] listening on 127.0.0.1:80 and 127.0.0.1:443");
        } catch (BindException e) {
            if (http != null) http.stop(0);
            System.out.println("[standin] ports 80/443 already taken, assuming another stand-in serves them");
        } catch (Exception e) {
            if (http != null) http.stop(0);
            throw new IllegalStateException("stand-in server failed to start", e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.jks"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void handle(HttpExchange x) {
        try (x) {
            Resp r;
            try {
                Req req = new Req(x);
                synchronized (LOCK) { r = route(req); }
            } catch (Exception e) {
                e.printStackTrace();
                r = Resp.text(500, "application/json", Json.obj("success", 0, "error", String.valueOf(e)).text());
            }
            System.out.println("[standin] " + x.getRequestMethod() + " " + x.getRequestURI().getRawPath() + " -> " + r.code());
            x.getResponseHeaders().set("Content-Type", r.type());
            if (r.location() != null) x.getResponseHeaders().set("Location", r.location());
            x.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            try (OutputStream out = x.getResponseBody()) { out.write(r.body()); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routing goes by the path alone and never looks at the Host header, so every stood-in host
     * answers every path: a request for /oauth/ sent to the maps host still reaches the Twitter
     * handler. The real services each run on their own host and serve only their own paths.
     */
    private static Resp route(Req r) {
        String p = r.path;
        if (p.startsWith("/photos/")) return GameApi.photo(p.substring(8));
        if (p.equals("/maps/api/staticmap")) return Services.staticMap(r);
        if (p.equals("/maps/api/geocode/json")) return Services.geocode(r);
        if (p.startsWith("/oauth/")) return Services.twitter(r);
        if (p.startsWith("/v0/") || p.startsWith("/v1/")) {
            if (!(r.x instanceof HttpsExchange)) return Resp.text(403, "application/json", Json.obj("success", 0, "error", "HTTPS required").text());
            Object json = GameApi.route(r);
            if (json != null) return Resp.json(json);
        }
        return Resp.text(404, "application/json", Json.obj("success", 0, "error", "no such call").text());
    }

    // ---- for tests: plain String/int signatures so they can be called by reflection from any class loader ----

    /** Clears every user, token, game, photo, text, share and OAuth token. */
    public static void reset() {
        synchronized (LOCK) { GameApi.reset(); Services.reset(); }
    }

    /** The last text message sent to this phone number (any spelling that matches it), or null. */
    public static String lastTextMessage(String phone) {
        synchronized (LOCK) { return GameApi.lastText(phone); }
    }

    /** The last kill share as JSON text {kill_id, user_id, message, facebook, twitter}, or null. */
    public static String lastShare() {
        synchronized (LOCK) { return GameApi.lastShare; }
    }

    /** A user's stored fields as JSON text, or null for an unknown id. */
    public static String userInfo(int userId) {
        synchronized (LOCK) { return GameApi.userInfo(userId); }
    }

    /** A game as the API sends it, as JSON text, or null for an unknown id. */
    public static String gameInfo(int gameId) {
        synchronized (LOCK) { return GameApi.gameInfo(gameId); }
    }

    /** The OAuth verifier issued for a Twitter request token, or null. */
    public static String verifierFor(String requestToken) {
        synchronized (LOCK) { return Services.verifierFor(requestToken); }
    }
}
