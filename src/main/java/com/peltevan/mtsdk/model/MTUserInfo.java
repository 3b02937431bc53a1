package com.peltevan.mtsdk.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The platform account of this device, kept in preferences so that the next start logs in with it.
 */
public class MTUserInfo {
    private final SharedPreferences prefs;

    public MTUserInfo(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("mtsdk_user", Context.MODE_PRIVATE);
    }

    private String get(String key) {
        return prefs.getString(key, "");
    }

    private void set(String key, String value) {
        prefs.edit().putString(key, value == null ? "" : value).commit();
    }

    public String getAcc() { return get("acc"); }
    public void setAcc(String acc) { set("acc", acc); }
    public String getPwd() { return get("pwd"); }
    public void setPwd(String pwd) { set("pwd", pwd); }
    public String getLk() { return get("lk"); }
    public void setLk(String lk) { set("lk", lk); }
    /** "0" for an account, "5" for a guest, "" when logged out. */
    public String getLt() { return get("lt"); }
    public void setLt(String lt) { set("lt", lt); }
    public String getLoginToken() { return get("loginToken"); }
    public void setLoginToken(String loginToken) { set("loginToken", loginToken); }
    public String getMail() { return get("mail"); }
    public void setMail(String mail) { set("mail", mail); }
    public String getPhone() { return get("phone"); }
    public void setPhone(String phone) { set("phone", phone); }
    public String getUid() { return get("uid"); }
    public void setUid(String uid) { set("uid", uid); }
    public void setNickname(String nickname) { set("nickname", nickname); }
    public String getIk() { return get("ik"); }
    public void setIk(String ik) { set("ik", ik); }
    public String getBk() { return get("bk"); }
    public void setBk(String bk) { set("bk", bk); }

    /** The request id of this install, made once. */
    public String getRid() {
        String rid = get("rid");
        if (TextUtils.isEmpty(rid)) {
            rid = UUID.randomUUID().toString();
            set("rid", rid);
        }
        return rid;
    }

    /** A Gulu-app user: only the Gulu app's authorisation leaves a login token. */
    public boolean isThirdPartyUser() {
        return !TextUtils.isEmpty(getLoginToken());
    }
}
