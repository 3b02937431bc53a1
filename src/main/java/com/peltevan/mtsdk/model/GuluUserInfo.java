/*
 * Holds the logged-in user's profile fields as plain values. The getters for sex and signature
 * turn stored codes or empty values into display text through ResUtil. Clear resets everything to
 * the same defaults as a new instance.
 */
package com.peltevan.mtsdk.model;

import android.content.Context;
import android.text.TextUtils;

import com.peltevan.mtsdk.common.ResUtil;

/**
 * The profile of the logged-in user, as the login answer and the G community give it.
 */
public class GuluUserInfo {
    /**
     * Each string starts as "", so a getter returns null only after a setter is given null.
     */
    private String nickName = "";
    private String sex = "";
    private String sign = "";
    private String username = "";
    private String headImageUrl = "";
    private String role = "";
    private int activate = 0;
    private int needCode = 0;

    public void setNickName(String nickName) { this.nickName = nickName; }
    /**
     * Maps a stored null to "".
     */
    public String getNickName(Context context) { return nickName == null ? "" : nickName; }
    public void setSex(String sex) { this.sex = sex; }

    /** "1" male, "2" female, anything else the neutral text. */
    public String getSex(Context context) {
        // For example, sex "2" looks up "mtp_user_center_person_info_default_sex_female". A null
        // or unknown value such as "0" gives the "_middle" text.
        String name = "1".equals(sex) ? "male" : "2".equals(sex) ? "female" : "middle";
        return context.getString(ResUtil.getString(context, "mtp_user_center_person_info_default_sex_" + name));
    }

    public void setSign(String sign) { this.sign = sign; }

    public String getSign(Context context) {
        // An empty value, null, or the literal text "null" all show the default signature instead.
        return TextUtils.isEmpty(sign) || "null".equals(sign)
                ? context.getString(ResUtil.getString(context, "mtp_user_center_person_info_default_signature")) : sign;
    }

    public void setUsername(String username) { this.username = username; }
    public String getUsername() { return username; }
    public void setHeadImageUrl(String headImageUrl) { this.headImageUrl = headImageUrl; }
    public String getHeadImageUrl() { return headImageUrl; }
    public void setRole(String role) { this.role = role; }
    public String getRole() { return role; }
    public void setActivate(int activate) { this.activate = activate; }
    public int getActivate() { return activate; }
    public void setNeedCode(int needCode) { this.needCode = needCode; }
    public int getNeedCode() { return needCode; }

    public void Clear() {
        // Uses the same values as the field initialisers, so a cleared object looks freshly made.
        nickName = sex = sign = username = headImageUrl = role = "";
        activate = needCode = 0;
    }
}
