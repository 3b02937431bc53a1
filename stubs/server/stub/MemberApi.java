package stub;

import static stub.PlatformStandIn.error;
import static stub.PlatformStandIn.ok;
import static stub.PlatformStandIn.put;

import org.json.JSONObject;

import stub.PassportApi.Account;
import stub.PlatformStandIn.Request;
import stub.PlatformStandIn.Response;

/**
 * The stand-in's user centre's account endpoints (bind and unbind phone or mail, password, checks).
 * Requests are signed with the app's ik; the account is the one whose login key ("lk") is sent.
 * CHECK_PHONE and CHECK_MAIL answer from the phone and mail stored on the account.
 */
public class MemberApi {
    private final PlatformStandIn server;

    MemberApi(PlatformStandIn server) {
        this.server = server;
        server.route("passport/user/bind_phone_sms", r -> withAccount(r, this::bindPhoneSms));
        server.route("passport/user/bind_phone", r -> withAccount(r, this::bindPhone));
        server.route("passport/user/unbind_phone_sms", r -> withAccount(r, this::unbindPhoneSms));
        server.route("passport/user/unbind_phone", r -> withAccount(r, this::unbindPhone));
        server.route("passport/user/bind_mail", r -> withAccount(r, this::bindMail));
        server.route("passport/user/unbind_mail", r -> withAccount(r, this::unbindMail));
        server.route("passport/user/modify_pwd", r -> withAccount(r, this::modifyPwd));
    }

    private interface AccountHandler {
        Response handle(Request r, Account account);
    }

    /** Checks the signature and finds the account by lk; -1 when there is none. */
    private Response withAccount(Request r, AccountHandler handler) {
        JSONObject refused = server.passport.refused(r);
        if (refused != null) return new Response(200, refused.toString());
        Account account = server.passport.byLk(r.get("lk"));
        if (account == null) return error(-1, "login key unknown, please log in again");
        return handler.handle(r, account);
    }

    private static boolean validPhone(String phone) {
        return phone.matches("^1[0-9]{10}$");
    }

    private Account phoneOwner(String phone) {
        for (Account a : server.passport.accounts.values()) {
            if (phone.equals(a.phone)) return a;
        }
        return null;
    }

    private Response bindPhoneSms(Request r, Account account) {
        String phone = r.get("phone");
        if (!validPhone(phone)) return error(-3, "invalid phone number");
        if (phoneOwner(phone) != null || !account.phone.isEmpty()) return error(-1, "phone already bound");
        server.newCode("bind_phone", phone);
        return ok(new JSONObject());
    }

    private Response bindPhone(Request r, Account account) {
        String phone = r.get("phone");
        if (!validPhone(phone)) return error(-1, "invalid phone number");
        if (!server.checkCode("bind_phone", phone, r.get("code"))) return error(-3, "wrong code");
        if (phoneOwner(phone) != null || !account.phone.isEmpty()) return error(-5, "phone already bound");
        account.phone = phone;
        return ok(new JSONObject());
    }

    private Response unbindPhoneSms(Request r, Account account) {
        String phone = r.get("phone");
        if (account.phone.isEmpty() || !account.phone.equals(phone)) return error(-1, "phone not bound");
        server.newCode("unbind_phone", phone);
        return ok(new JSONObject());
    }

    private Response unbindPhone(Request r, Account account) {
        String phone = r.get("phone");
        if (account.phone.isEmpty() || !account.phone.equals(phone)) return error(-1, "phone not bound");
        if (!server.checkCode("unbind_phone", phone, r.get("code"))) return error(-3, "wrong code");
        account.phone = "";
        return ok(new JSONObject());
    }

    private Response bindMail(Request r, Account account) {
        String mail = r.get("email");
        if (!mail.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) return error(-3, "invalid email address");
        for (Account a : server.passport.accounts.values()) {
            if (mail.equals(a.mail)) return error(-2, "email already bound");
        }
        account.mail = mail;
        return ok(new JSONObject());
    }

    private Response unbindMail(Request r, Account account) {
        if (account.mail.isEmpty()) return error(-2, "no email bound");
        account.mail = "";
        return ok(new JSONObject());
    }

    private Response modifyPwd(Request r, Account account) {
        if (!account.pwd.equals(r.get("oldpwd"))) return error(-2, "the old password is wrong");
        if (r.get("newpwd").isEmpty()) return error(-3, "no new password");
        account.pwd = r.get("newpwd");
        return ok(new JSONObject());
    }
}
