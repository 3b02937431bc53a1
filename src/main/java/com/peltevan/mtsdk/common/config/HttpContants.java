/*
 * Builds every HTTP URL the SDK calls by joining a server base, an API group prefix and a relative
 * path. The base is a mutable static that starts as the production URL. initDebuged replaces it
 * from preferences, and every later getUrl, getBillingUrl, getGUrl, getAuth and sendTopic call
 * uses the new value.
 */
package com.peltevan.mtsdk.common.config;

import android.content.Context;

/**
 * Server addresses. The passport, billing and G community APIs live under one server URL, read in
 * initDebuged from the "mtsdk_setting" preferences (key "server_url"); without it the production
 * URL is used.
 */
public class HttpContants {
    public static final String SETTING = "mtsdk_setting";
    public static final String SETTING_SERVER_URL = "server_url";
    /**
     * The base ends in a slash because the builders below append the group prefix with no
     * separator.
     */
    public static final String PRODUCTION_SERVER_URL = "http://api.example/";

    /**
     * Shared by all URL builders. Only initDebuged changes it after class load.
     */
    private static String serverUrl = PRODUCTION_SERVER_URL;

    // passport API
    public static final String INIT = "init";
    public static final String USER_LOGIN = "user/login";
    public static final String CHECK_TOKEN = "user/check_token";
    public static final String ACTIATION_CODE = "user/activation";
    public static final String ACTIATION_CODE_PICTURE = "user/activation_picture";
    public static final String BIND_GUEST = "user/bind_guest";
    public static final String BIND_MAIL = "user/bind_mail";
    public static final String BIND_PHONE = "user/bind_phone";
    public static final String BIND_PHONE_SMS = "user/bind_phone_sms";
    public static final String CHECK_MAIL = "user/check_mail";
    public static final String CHECK_PHONE = "user/check_phone";
    public static final String CHECK_USER_NAME = "user/check_username";
    public static final String FIND_PWD_SEND_SMS = "user/find_pwd_sms";
    public static final String FIND_PWD_CHECK_SMS = "user/find_pwd_check_sms";
    public static final String MODIFY_OLD_PWD = "user/modify_pwd";
    public static final String PHONE_REG = "user/phone_reg";
    public static final String PHONE_REG_SEND_SMS = "user/phone_reg_sms";
    public static final String PHONE_REG_CHECK_SMS = "user/phone_reg_check_sms";
    public static final String REALNAME_FILL = "user/realname";
    public static final String RESET_PWD = "user/reset_pwd";
    public static final String SEND_MAIL = "user/send_mail";
    public static final String UNBIND_MAIL = "user/unbind_mail";
    public static final String UNBIND_PHONE = "user/unbind_phone";
    public static final String UNBIND_PHONE_SMS = "user/unbind_phone_sms";
    public static final String USERNAME_REG = "user/username_reg";

    // billing API
    public static final String USER_BALANCE = "balance";
    public static final String USER_CONSUME_RECORD = "consume_record";
    public static final String CHARGE_AMOUNT_LIST = "charge_amount_list";
    public static final String PAY = "pay";

    // G community API
    public static final String G_CHECK_STATUS = "status";
    public static final String G_SET_NICKNAME = "users/nickname";
    public static final String UPLOAD_IMG = "images";
    /**
     * A format string for String.format with one user id. It still needs getGUrl to add the base.
     */
    public static final String G_BASE = "users/%s";

    public static void initDebuged(Context context) {
        // Reads the preference once. A later change to the preference has no effect until this
        // runs again. A missing key keeps the production URL.
        serverUrl = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE)
                .getString(SETTING_SERVER_URL, PRODUCTION_SERVER_URL);
    }

    public static String getUrl(String path) {
        // A server_url stored without a trailing slash would run into "passport", so stored values
        // must end in "/".
        return serverUrl + "passport/" + path;
    }

    public static String getBillingUrl(String path) {
        return serverUrl + "billing/" + path;
    }

    public static String getGUrl(String path) {
        return serverUrl + "g/" + path;
    }

    public static String getAuth(String appId) {
        return getGUrl("apps/" + appId + "/auth");
    }

    public static String sendTopic(long forumId) {
        // For example, forumId 7 gives ".../g/forums/7/topics". A forumId of -1 is put into the
        // path unchanged.
        return getGUrl("forums/" + forumId + "/topics");
    }
}
