package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the platform's servers (passport, billing and the G community host), for the
 * example and the tests: one small HTTP server on 127.0.0.1 that keeps its state in memory and
 * computes each answer from the request. The SDK reaches it through HttpContants' "server_url"
 * setting; paths are "passport/...", "billing/..." and "g/...". Each area's endpoints are
 * registered by its own class (PassportApi, BillingApi, CommunityApi).
 */
public class PlatformStandIn {
    /** One game registered with the platform. */
    public static class App {
        public final String pid;
        public final String key;
        public final String ik = UUID.randomUUID().toString().replace("-", "");
        /** The app_* entries INIT answers with, besides ik. */
        public final JSONObject flags = new JSONObject();

        App(String pid, String key) {
            this.pid = pid;
            this.key = key;
            put(flags, "app_an", 1);
        }
    }

    /** One request as the handlers see it: the query and any form fields merged into params. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public final Map<String, String> headers = new HashMap<String, String>();
        public byte[] body = new byte[0];

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    /** One answer: the HTTP status and the body text. */
    public static class Response {
        public final int status;
        public final String body;
        /** When set, sent instead of body as an image/png (e.g. a picture code). */
        public byte[] png;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private final HttpServer server;
    public final PassportApi passport;
    public final MemberApi member;
    public final RealNameApi realName;
    public final BillingApi billing;
    public final CommunityApi community;
    /** The last code sent by SMS or mail, by "purpose:target". */
    private final Map<String, String> codes = new HashMap<String, String>();
    private final java.util.Random random = new java.util.Random();
    private final Map<String, Handler> routes = new HashMap<String, Handler>();
    public final Map<String, App> apps = new HashMap<String, App>();
    /** Every request served, oldest first, as "METHOD path". */
    public final List<String> served = Collections.synchronizedList(new ArrayList<String>());
    /**
     * While set, the passport host is down for maintenance: the gateway in front of it answers
     * every "passport/..." request with this notice, a plain page with HTTP 200, not the host's
     * JSON. Null while the host is open.
     */
    public volatile String maintenance;

    public PlatformStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        route("passport/init", this::init);
        passport = new PassportApi(this);
        member = new MemberApi(this);
        realName = new RealNameApi(this);
        billing = new BillingApi(this);
        community = new CommunityApi(this);
    }

    public PlatformStandIn start() {
        server.start();
        log("listening on " + url());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The server URL to give HttpContants' setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    public synchronized App addApp(String pid, String key) {
        App app = new App(pid, key);
        apps.put(pid, app);
        return app;
    }

    /**
     * Makes a fresh 6-digit code for a target (a phone number, mail address or account) and keeps
     * it; nothing is sent, the code is printed to the stand-in's log so a person can type it.
     */
    public String newCode(String purpose, String target) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(purpose + ":" + target, code);
        log("code for " + purpose + " to " + target + ": " + code);
        return code;
    }

    /** Whether the code is the last one made for this purpose and target. */
    public boolean checkCode(String purpose, String target, String code) {
        return !code.isEmpty() && code.equals(codes.get(purpose + ":" + target));
    }

    /** The last code made for this purpose and target (what a person reads in the log). */
    public String lastCode(String purpose, String target) {
        return codes.get(purpose + ":" + target);
    }

    public static void log(String line) {
        System.out.println("[stand-in] " + line);
    }

    // ---- INIT -------------------------------------------------------------------------------

    private Response init(Request r) {
        App app = apps.get(r.get("pid"));
        if (app == null) {
            return error(1001, "unknown app id");
        }
        if (!app.key.equals(r.get("key")) || !signed(r, app.key)) {
            return error(1002, "app key or signature wrong");
        }
        JSONObject data = new JSONObject();
        put(data, "ik", app.ik);
        for (java.util.Iterator<String> it = app.flags.keys(); it.hasNext(); ) {
            String name = it.next();
            put(data, name, app.flags.opt(name));
        }
        return ok(data);
    }

    // ---- shared helpers ------------------------------------------------------------------------

    /** Checks "sign" as SignMaker makes it: MD5 of the sorted name=value pairs plus the secret. */
    public static boolean signed(Request r, String secret) {
        List<String> names = new ArrayList<String>(r.params.keySet());
        names.remove("sign");
        names.remove("deviceid");
        Collections.sort(names);
        StringBuilder plain = new StringBuilder();
        for (String name : names) {
            plain.append(plain.length() == 0 ? "" : "&").append(name).append('=').append(r.params.get(name));
        }
        return md5(plain + secret).equals(r.get("sign"));
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Response ok(Object data) {
        JSONObject json = new JSONObject();
        put(json, "code", 0);
        put(json, "data", data);
        return new Response(200, json.toString());
    }

    public static Response error(int code, String msg) {
        JSONObject json = new JSONObject();
        put(json, "code", code);
        put(json, "msg", msg);
        return new Response(200, json.toString());
    }

    public static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Request request = new Request(exchange.getRequestMethod(), path);
        parseQuery(exchange.getRequestURI().getRawQuery(), request.params);
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            request.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        request.body = readAll(exchange.getRequestBody());
        String type = request.headers.get("content-type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(request.body, StandardCharsets.UTF_8), request.params);
        }
        served.add(request.method + " " + path);
        Response response;
        try {
            synchronized (this) {
                Handler handler = routes.get(path);
                if (handler == null) {
                    for (Map.Entry<String, Handler> e : routes.entrySet()) {
                        if (e.getKey().endsWith("*") && path.startsWith(e.getKey().substring(0, e.getKey().length() - 1))) {
                            handler = e.getValue();
                        }
                    }
                }
                response = handler == null ? new Response(404, "{\"msg\":\"no such path\"}")
                        : maintenance != null && path.startsWith("passport/") ? new Response(200, maintenance) : handler.handle(request);
            }
        } catch (Exception e) {
            log("error on " + path + ": " + e);
            response = new Response(500, "{\"msg\":\"" + e + "\"}");
        }
        byte[] out = response.png != null ? response.png : response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.png != null ? "image/png" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(response.status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static void parseQuery(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
