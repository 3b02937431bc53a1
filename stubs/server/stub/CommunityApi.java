package stub;

import static stub.PlatformStandIn.put;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stub.PassportApi.Account;
import stub.PlatformStandIn.App;
import stub.PlatformStandIn.Request;
import stub.PlatformStandIn.Response;

/**
 * The stand-in's G community endpoints (status, auth, nickname, images, topics, user base). The G
 * host answers with HTTP statuses and reports errors in "message"; a signed-in user is known by the
 * access token that auth hands out ("X-Authorization: Bearer <token>").
 */
public class CommunityApi {
    /** One post in a forum, as the SDK sent it. */
    public static class Topic {
        public final long forumId;
        public final String authorUid;
        public final String title;
        public final String textContent;
        public final List<String> imageIds = new ArrayList<String>();

        Topic(long forumId, String authorUid, String title, String textContent) {
            this.forumId = forumId;
            this.authorUid = authorUid;
            this.title = title;
            this.textContent = textContent;
        }
    }

    private final PlatformStandIn server;
    /** The maintenance notice the status check answers with (503); null while the community is open. */
    public String maintenance;
    /** Each app's forum id, made at its first auth. */
    public final Map<String, Long> forums = new HashMap<String, Long>();
    /** Access tokens handed out, to the account's acc. */
    public final Map<String, String> tokens = new HashMap<String, String>();
    /** Uploaded images (the "file" part's bytes) by media id. */
    public final Map<String, byte[]> images = new HashMap<String, byte[]>();
    public final List<Topic> topics = new ArrayList<Topic>();

    CommunityApi(PlatformStandIn server) {
        this.server = server;
        server.route("g/status", this::status);
        server.route("g/apps/*", this::auth);
        server.route("g/users/nickname", this::nickname);
        server.route("g/users/*", this::userBase);
        server.route("g/images", this::upload);
        server.route("g/forums/*", this::topic);
    }

    private Response status(Request r) {
        return maintenance == null ? answer(200, "message", "ok") : answer(503, "message", maintenance);
    }

    /** POST apps/{pid}/auth with the login key: a fresh access token and the app's forum. */
    private Response auth(Request r) {
        String[] parts = r.path.split("/");
        App app = parts.length == 4 && parts[3].equals("auth") ? server.apps.get(parts[2]) : null;
        if (app == null || !r.method.equals("POST")) {
            return answer(404, "message", "no such app");
        }
        Account account = server.passport.byLk(r.get("lk"));
        if (account == null) {
            return answer(422, "message", "login key not valid");
        }
        Long forumId = forums.get(app.pid);
        if (forumId == null) {
            forumId = 300L + forums.size();
            forums.put(app.pid, forumId);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account.acc);
        JSONObject appData = new JSONObject();
        put(appData, "id", app.pid);
        put(appData, "forumId", forumId);
        JSONObject data = new JSONObject();
        put(data, "accessToken", token);
        put(data, "app", appData);
        put(data, "user", user(account));
        return data(200, data);
    }

    /** PATCH users/nickname: sets the signed-in user's nickname, unless empty or another user's. */
    private Response nickname(Request r) {
        Account account = signedIn(r);
        if (account == null || !r.method.equals("PATCH")) {
            return answer(401, "message", "not signed in");
        }
        String nickname = r.get("nickname").trim();
        String problem = nickname.isEmpty() ? "nickname is empty" : null;
        for (Account other : server.passport.accounts.values()) {
            if (other != account && nickname.equals(other.nickname)) problem = "nickname is taken";
        }
        if (problem != null) {
            JSONObject errors = new JSONObject();
            // the reason in brackets, URL-encoded, as the SDK decodes and unwraps it
            put(errors, "nickname", java.net.URLEncoder.encode("[" + problem + "]", StandardCharsets.UTF_8));
            return data(422, errors);
        }
        account.nickname = nickname;
        return data(200, user(account));
    }

    /** GET users/{uid}: the user's community profile. */
    private Response userBase(Request r) {
        String uid = r.path.substring("g/users/".length());
        for (Account account : server.passport.accounts.values()) {
            if (account.uid.equals(uid)) {
                JSONObject json = new JSONObject();
                put(json, "code", 200);
                put(json, "data", user(account));
                return new Response(200, json.toString());
            }
        }
        return answer(404, "message", "no such user");
    }

    /** POST images (multipart): keeps the "file" part and answers its media id. */
    private Response upload(Request r) {
        if (signedIn(r) == null) {
            return answer(401, "message", "not signed in");
        }
        byte[] file = part(r, "file");
        if (file == null || file.length == 0) {
            return answer(422, "message", "no file");
        }
        String mediaId = "m" + (images.size() + 1);
        images.put(mediaId, file);
        JSONObject data = new JSONObject();
        put(data, "mediaId", mediaId);
        return data(200, data);
    }

    /** POST forums/{id}/topics (JSON): keeps the topic when the forum and its images exist. */
    private Response topic(Request r) throws Exception {
        Account account = signedIn(r);
        if (account == null) {
            return answer(401, "message", "not signed in");
        }
        String[] parts = r.path.split("/");
        long forumId = parts.length == 4 && parts[3].equals("topics") ? Long.parseLong(parts[2]) : -1;
        if (!forums.containsValue(forumId)) {
            return answer(404, "message", "no such forum");
        }
        JSONObject body = new JSONObject(new String(r.body, StandardCharsets.UTF_8));
        Topic topic = new Topic(forumId, account.uid, body.getString("title"), body.optString("textContent"));
        JSONArray ids = body.getJSONArray("imageIds");
        for (int i = 0; i < ids.length(); i++) {
            if (!images.containsKey(ids.getString(i))) {
                return answer(422, "message", "unknown image " + ids.getString(i));
            }
            topic.imageIds.add(ids.getString(i));
        }
        topics.add(topic);
        JSONObject data = new JSONObject();
        put(data, "id", topics.size());
        return data(200, data);
    }

    private Account signedIn(Request r) {
        String header = r.headers.get("x-authorization");
        String acc = header == null || !header.startsWith("Bearer ") ? null : tokens.get(header.substring(7));
        return acc == null ? null : server.passport.accounts.get(acc);
    }

    private static JSONObject user(Account account) {
        JSONObject user = new JSONObject();
        put(user, "uid", account.uid);
        put(user, "nickname", account.nickname);
        put(user, "gender", account.gender);
        put(user, "signature", account.sign);
        put(user, "avatarImageUrl", "");
        put(user, "role", "member");
        return user;
    }

    /** The bytes of a multipart/form-data part, or null. */
    private static byte[] part(Request r, String name) {
        String type = r.headers.get("content-type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return null;
        String boundary = "--" + type.substring(at + 9).replace("\"", "");
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String section : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = section.indexOf("\r\n\r\n");
            if (head > 0 && section.substring(0, head).contains("name=\"" + name + "\"")) {
                String content = section.substring(head + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static Response answer(int status, String name, String value) {
        JSONObject json = new JSONObject();
        put(json, name, value);
        return new Response(status, json.toString());
    }

    private static Response data(int status, Object data) {
        JSONObject json = new JSONObject();
        put(json, "data", data);
        return new Response(status, json.toString());
    }
}
