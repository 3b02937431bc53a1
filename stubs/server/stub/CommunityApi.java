package stub;

import static stub.PlatformStandIn.put;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import stub.PassportApi.Account;
import stub.PlatformStandIn.Request;
import stub.PlatformStandIn.Response;

/**
 * The stand-in's G community endpoints (status, auth, nickname, images, topics, user base).
 */
public class CommunityApi {
    private final PlatformStandIn server;
    /** The account each G access token (sent as "X-Authorization: Bearer <token>") was given to. */
    public final Map<String, Account> tokens = new HashMap<String, Account>();

    CommunityApi(PlatformStandIn server) {
        this.server = server;
        server.route("g/users/nickname", this::setNickname);
    }

    /**
     * PATCH users/nickname with the form field "nickname": 200 with the nickname and role, 422 with
     * the reason (URL-encoded, in brackets) when another account has the name, 401 without a token.
     */
    private Response setNickname(Request r) throws Exception {
        String auth = r.headers.containsKey("x-authorization") ? r.headers.get("x-authorization") : "";
        Account account = tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (!"PATCH".equals(r.method) || account == null) {
            return new Response(401, "{\"message\":\"" + URLEncoder.encode("[not signed in to G]", "UTF-8") + "\"}");
        }
        String nickname = r.get("nickname").trim();
        for (Account a : server.passport.accounts.values()) {
            if (a != account && nickname.equals(a.nickname)) {
                JSONObject data = new JSONObject();
                put(data, "nickname", URLEncoder.encode("[the nickname is taken]", "UTF-8"));
                JSONObject json = new JSONObject();
                put(json, "data", data);
                return new Response(422, json.toString());
            }
        }
        account.nickname = nickname;
        JSONObject data = new JSONObject();
        put(data, "nickname", nickname);
        put(data, "role", "member");
        JSONObject json = new JSONObject();
        put(json, "code", 200);
        put(json, "data", data);
        return new Response(200, json.toString());
    }
}
