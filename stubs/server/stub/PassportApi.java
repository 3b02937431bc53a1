package stub;

import static stub.PlatformStandIn.md5;
import static stub.PlatformStandIn.put;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stub.PlatformStandIn.App;
import stub.PlatformStandIn.Request;
import stub.PlatformStandIn.Response;

/**
 * The stand-in's passport endpoints. Accounts live in memory; a login answer is encrypted the way
 * MtCore reads it: AES/CBC/PKCS5 with the key MD5(info) (the device id the SDK sends) and the SDK's
 * fixed IV, then Base64.
 */
public class PassportApi {
    private static final byte[] IV = {(byte) 0xc8, (byte) 0xdd, (byte) 0xa2, 0x07, 0x22, (byte) 0x87, 0x16,
            (byte) 0xbe, 0x63, (byte) 0xb3, (byte) 0xba, (byte) 0xa7, 0x28, (byte) 0xdc, 0x52, (byte) 0xff};

    /** One platform account. pwd is the MD5 the SDK sends. */
    public static class Account {
        public final String acc;
        public String pwd;
        public final String uid;
        public final boolean guest;
        public String lk = "";
        public String bk = "";
        public String nickname;
        public String phone = "";
        public String mail = "";
        public String gender = "0";
        public String sign = "";
        /** Whether login must first pass the activation code. */
        public boolean needActivation;
        public boolean realNamed;
        public String realName = "";
        public String identityNo = "";

        Account(String acc, String pwd, boolean guest, int number) {
            this.acc = acc;
            this.pwd = pwd;
            this.guest = guest;
            this.uid = String.valueOf(100000 + number);
            this.nickname = guest ? "guest" + uid : acc;
        }
    }

    private final PlatformStandIn server;
    /** Accounts by acc name. */
    public final Map<String, Account> accounts = new HashMap<String, Account>();

    PassportApi(PlatformStandIn server) {
        this.server = server;
        server.route("passport/user/login", this::login);
    }

    public Account addAccount(String acc, String pwdMd5, boolean guest) {
        Account account = new Account(acc, pwdMd5, guest, accounts.size() + 1);
        accounts.put(acc, account);
        return account;
    }

    /** The account a login key belongs to, or null. */
    public Account byLk(String lk) {
        for (Account a : accounts.values()) {
            if (!lk.isEmpty() && lk.equals(a.lk)) return a;
        }
        return null;
    }

    /**
     * Checks pid (where sent) and the ik signature of a passport request: null when they are good,
     * else the error answer.
     */
    JSONObject refused(Request r) {
        App app = server.apps.get(r.get("pid"));
        if (app == null && r.params.containsKey("pid")) {
            return errorJson(1001, "unknown app id");
        }
        for (App a : server.apps.values()) {
            if (PlatformStandIn.signed(r, a.ik)) return null;
        }
        return errorJson(1003, "signature wrong");
    }

    private Response login(Request r) {
        JSONObject refused = refused(r);
        if (refused != null) return encrypted(r, refused);
        String acc = r.get("acc");
        Account account = accounts.get(acc);
        if ("5".equals(r.get("lt"))) {
            if (account == null) {
                account = addAccount(acc, "", true);
                PlatformStandIn.log("guest account " + acc + " made, uid " + account.uid);
            }
        } else if (account == null || account.guest) {
            return encrypted(r, errorJson(-11, "account does not exist"));
        } else if (!account.pwd.equals(r.get("pwd"))) {
            return encrypted(r, errorJson(-12, "wrong password"));
        }
        return encrypted(r, answer(account));
    }

    /** The login answer for an account, with a fresh login key. */
    JSONObject answer(Account account) {
        account.lk = UUID.randomUUID().toString().replace("-", "");
        account.bk = UUID.randomUUID().toString().replace("-", "");
        JSONObject data = new JSONObject();
        put(data, "acc", account.acc);
        put(data, "uid", account.uid);
        put(data, "lk", account.lk);
        put(data, "bk", account.bk);
        put(data, "nickname", account.nickname);
        put(data, "bindmobile", account.phone);
        put(data, "bindemail", account.mail);
        put(data, "gender", account.gender);
        put(data, "signatureinfo", account.sign);
        JSONObject active = new JSONObject();
        put(active, "need", account.needActivation ? 1 : 0);
        put(active, "check", 0);
        put(data, "active", active.toString());
        JSONObject real = new JSONObject();
        put(real, "state", account.realNamed ? 1 : 0);
        if (account.realNamed) {
            put(real, "name", account.realName);
            put(real, "identityno", account.identityNo);
            put(real, "birthday", account.identityNo.length() == 18 ? account.identityNo.substring(6, 14) : "");
        }
        put(data, "real", real.toString());
        JSONObject json = new JSONObject();
        put(json, "code", 0);
        put(json, "data", data);
        return json;
    }

    static JSONObject errorJson(int code, String msg) {
        JSONObject json = new JSONObject();
        put(json, "code", code);
        put(json, "msg", msg);
        return json;
    }

    /** AES-encrypts the JSON with MD5(info) as the key, as the SDK decrypts a login answer. */
    static Response encrypted(Request r, JSONObject json) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(md5(r.get("info")).getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(IV));
            byte[] sealed = cipher.doFinal(json.toString().getBytes(StandardCharsets.UTF_8));
            return new Response(200, Base64.getEncoder().encodeToString(sealed));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
