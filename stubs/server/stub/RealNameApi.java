package stub;

import org.json.JSONObject;

import stub.PlatformStandIn.Request;
import stub.PlatformStandIn.Response;

/**
 * The stand-in's real-name endpoint (REALNAME_FILL): stores the name and ID number on the account
 * the login key belongs to; the next login answer reports them in its `real` field.
 */
public class RealNameApi {
    private final PlatformStandIn server;

    RealNameApi(PlatformStandIn server) {
        this.server = server;
        server.route("passport/user/realname", this::fill);
    }

    private Response fill(Request r) {
        JSONObject refused = server.passport.refused(r);
        if (refused != null) return PlatformStandIn.error(refused.optInt("code"), refused.optString("msg"));
        PassportApi.Account account = server.passport.byLk(r.get("lk"));
        if (account == null) return PlatformStandIn.error(1004, "login key invalid");
        account.realNamed = true;
        account.realName = r.get("realname");
        account.identityNo = r.get("identityno");
        PlatformStandIn.log("real name of " + account.acc + ": " + account.realName + " " + account.identityNo);
        return PlatformStandIn.ok(new JSONObject());
    }
}
