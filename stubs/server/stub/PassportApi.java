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
        /** Set after a wrong activation code: the picture code is needed too. */
        boolean needPicture;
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
        server.route("passport/user/check_token", this::checkToken);
        server.route("passport/user/username_reg", signed(this::usernameReg));
        server.route("passport/user/phone_reg_sms", signed(this::phoneRegSms));
        server.route("passport/user/phone_reg_check_sms", signed(r -> checked(r, "phone_reg", r.get("acc"), () -> ok())));
        server.route("passport/user/phone_reg", signed(this::phoneReg));
        server.route("passport/user/activation", signed(this::activation));
        server.route("passport/user/activation_picture", this::activationPicture);
        server.route("passport/user/bind_guest", signed(this::bindGuest));
        server.route("passport/user/check_username", signed(this::checkUserName));
        server.route("passport/user/check_mail", signed(this::checkMail));
        server.route("passport/user/check_phone", signed(this::checkPhone));
        server.route("passport/user/find_pwd_sms", signed(this::findPwdSms));
        server.route("passport/user/find_pwd_check_sms", signed(r -> checked(r, "find_pwd", r.get("acc"), () -> ok())));
        server.route("passport/user/reset_pwd", signed(this::resetPwd));
        server.route("passport/user/send_mail", signed(this::sendMail));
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

    /** The handler, behind the pid and signature check; a refusal is answered in plain JSON. */
    private PlatformStandIn.Handler signed(PlatformStandIn.Handler handler) {
        return r -> {
            JSONObject refused = refused(r);
            return refused != null ? new Response(200, refused.toString()) : handler.handle(r);
        };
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

    private Response checkToken(Request r) {
        JSONObject refused = refused(r);
        if (refused != null) return encrypted(r, refused);
        Account account = byLk(r.get("lk"));
        return encrypted(r, account == null ? errorJson(-14, "login expired, please log in again") : answer(account));
    }

    /** What the Gulu app hands back as its reply's data: the account's login answer for that device. */
    public String loginToken(Account account, String deviceId) {
        return encrypt(deviceId, answer(account));
    }

    private Response usernameReg(Request r) {
        if (accounts.containsKey(r.get("acc"))) return PlatformStandIn.error(-1, "account already exists");
        addAccount(r.get("acc"), r.get("pwd"), false);
        return ok();
    }

    private Response phoneRegSms(Request r) {
        if (accounts.containsKey(r.get("phone"))) return PlatformStandIn.error(-2, "phone number already registered");
        server.newCode("phone_reg", r.get("phone"));
        return ok();
    }

    private Response phoneReg(Request r) {
        return checked(r, "phone_reg", r.get("acc"), () -> {
            if (accounts.containsKey(r.get("acc"))) return PlatformStandIn.error(-2, "phone number already registered");
            addAccount(r.get("acc"), r.get("pwd"), false).phone = r.get("acc");
            return ok();
        });
    }

    /**
     * The activation code; after a wrong one the picture code ("valid") is needed too. A new
     * picture is asked for ("check") only when the picture was not needed yet or was wrong.
     */
    private Response activation(Request r) {
        Account account = byLk(r.get("lk"));
        if (account == null) return PlatformStandIn.error(-14, "login expired, please log in again");
        boolean pictureOk = !account.needPicture || server.checkCode("activation_picture", account.acc, r.get("valid"));
        if (pictureOk && server.checkCode("activation", account.acc, r.get("active"))) {
            account.needActivation = false;
            return ok();
        }
        JSONObject json = errorJson(-1, pictureOk ? "wrong activation code" : "wrong picture code");
        if (!account.needPicture || !pictureOk) put(json, "data", "{\"check\":1}");
        account.needPicture = true;
        return new Response(200, json.toString());
    }

    /** A fresh picture code for the account, as a PNG showing its digits. */
    private Response activationPicture(Request r) {
        Account account = byLk(r.get("lk"));
        if (refused(r) != null || account == null) return new Response(403, "");
        Response picture = new Response(200, "");
        picture.png = digitsPng(server.newCode("activation_picture", account.acc));
        return picture;
    }

    /** Binds the guest of lk to an existing account (acc, pwd); the guest account is then gone. */
    private Response bindGuest(Request r) {
        Account guest = byLk(r.get("lk"));
        Account target = accounts.get(r.get("acc"));
        if (guest == null || !guest.guest) return PlatformStandIn.error(91004, "guest login expired");
        if (target == null || target.guest) return PlatformStandIn.error(91002, "account does not exist");
        if (!target.pwd.equals(r.get("pwd"))) return PlatformStandIn.error(91003, "wrong password");
        accounts.remove(guest.acc);
        PlatformStandIn.log("guest " + guest.uid + " bound to " + target.acc);
        return ok();
    }

    private Response checkUserName(Request r) {
        Account account = named(r);
        if (account == null) return PlatformStandIn.error(-1, "account does not exist");
        JSONObject data = new JSONObject();
        put(data, "uid", account.uid);
        return PlatformStandIn.ok(data);
    }

    /** The bound mail of the account (by lk, or by acc), masked and in full; -1 when none. */
    private Response checkMail(Request r) {
        Account account = named(r);
        if (account == null || account.mail.isEmpty()) return PlatformStandIn.error(-1, "no mail bound");
        JSONObject data = new JSONObject();
        put(data, "email", account.mail.replaceAll("^(.).*(@.*)$", "$1***$2"));
        put(data, "realemail", account.mail);
        return PlatformStandIn.ok(data);
    }

    /** The bound phone of the account (by lk, or by acc), masked and in full; -1 when none. */
    private Response checkPhone(Request r) {
        Account account = named(r);
        if (account == null || account.phone.isEmpty()) return PlatformStandIn.error(-1, "no phone bound");
        JSONObject data = new JSONObject();
        put(data, "phone", account.phone.replaceAll("^(\\d{3})\\d*(\\d{4})$", "$1****$2"));
        put(data, "fullphone", account.phone);
        return PlatformStandIn.ok(data);
    }

    private Response findPwdSms(Request r) {
        Account account = named(r);
        if (account == null || account.phone.isEmpty()) return PlatformStandIn.error(-1, "no phone bound");
        server.newCode("find_pwd", account.acc);
        return ok();
    }

    private Response resetPwd(Request r) {
        return checked(r, "find_pwd", r.get("acc"), () -> {
            accounts.get(r.get("acc")).pwd = r.get("pwd");
            return ok();
        });
    }

    /** Mails a reset code to the account's bound mail (printed, not sent). */
    private Response sendMail(Request r) {
        Account account = named(r);
        if (account == null || account.mail.isEmpty()) return PlatformStandIn.error(-1, "no mail bound");
        server.newCode("find_pwd_mail", account.mail);
        return ok();
    }

    /** Runs then() when the request's "code" is the last one made; else -3. */
    private Response checked(Request r, String purpose, String target, java.util.function.Supplier<Response> then) {
        if (!server.checkCode(purpose, target, r.get("code"))) return PlatformStandIn.error(-3, "wrong verification code");
        return then.get();
    }

    /** The non-guest account a request names by lk, else by acc. */
    private Account named(Request r) {
        Account account = r.params.containsKey("lk") ? byLk(r.get("lk")) : accounts.get(r.get("acc"));
        return account == null || account.guest ? null : account;
    }

    private static Response ok() {
        return PlatformStandIn.ok(new JSONObject());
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
        if (account.needActivation) server.newCode("activation", account.acc);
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
        return new Response(200, encrypt(r.get("info"), json));
    }

    static String encrypt(String info, JSONObject json) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(md5(info).getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(IV));
            byte[] sealed = cipher.doFinal(json.toString().getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sealed);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 3x5 pixel digits, one string of 15 bits (rows top down) per digit. */
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111"};

    /** A PNG (8-bit grey) of the digits, black on light grey, 4 pixels per dot. */
    static byte[] digitsPng(String digits) {
        int scale = 4, w = (digits.length() * 4 + 1) * scale, h = 7 * scale;
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int cx = x / scale - 1, cy = y / scale - 1, d = cx / 4;
                boolean dot = cx >= 0 && cy >= 0 && cy < 5 && cx % 4 < 3 && d < digits.length()
                        && DIGITS[digits.charAt(d) - '0'].charAt(cy * 3 + cx % 4) == '1';
                raw.write(dot ? 0 : 0xd0);
            }
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 0);
        chunk(png, "IHDR", java.util.Arrays.copyOf(ihdr.array(), 13));
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buf = new byte[raw.size() + 64];
        chunk(png, "IDAT", java.util.Arrays.copyOf(buf, deflater.deflate(buf)));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(java.io.ByteArrayOutputStream png, String type, byte[] data) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        byte[] head = java.nio.ByteBuffer.allocate(8).putInt(data.length).put(type.getBytes(StandardCharsets.US_ASCII)).array();
        png.write(head, 0, 8);
        png.write(data, 0, data.length);
        png.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }
}
