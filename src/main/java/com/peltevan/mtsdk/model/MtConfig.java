/*
 * Holds process-wide static state that any SDK class can read and write directly, with no locking
 * and no reset method. The booleans carry progress and feature switches, the strings carry app and
 * pay settings, and the object fields point to the current user models.
 */
package com.peltevan.mtsdk.model;

import android.content.Context;

import com.peltevan.mtsdk.realname.RealNameBean;

/**
 * The SDK's shared state: the init settings, the flags INIT answers with, and the login state.
 */
public class MtConfig {
    /**
     * Every flag starts false except isShowUserCenterPay, which starts true.
     */
    public static boolean isInit = false;
    public static boolean isLogin = false;
    public static boolean isLogining = false;
    public static boolean isPaying = false;
    public static boolean isShowFloat = false;
    public static boolean isShowG = false;
    public static boolean isShowCamera = false;
    public static boolean isShowUserCenterPay = true;
    public static boolean installedGuluApp = false;
    public static boolean VersionContainsG = false;
    public static boolean needRealName = false;

    public static String mtAppId;
    public static String mtAppKey;
    /**
     * mtAppChannel starts as "", while the other strings start as null until assigned.
     */
    public static String mtAppChannel = "";
    public static String gameVersion;
    public static String fromSite;
    public static String wxAppId;
    public static String wxPayAppKey;
    public static String wxPayPartnerId;
    public static String GquanAccessToken;
    public static String sendGquanData;
    public static String realNameNotice;
    /**
     * -1 until set. HttpContants.sendTopic puts whatever value is here into the topic URL
     * unchanged.
     */
    public static long forumId = -1;

    public static Context mApplicationContext;
    /**
     * Null until assigned. SignMaker dereferences it for modes 1 and 2, so signing with those
     * modes needs it set first.
     */
    public static MTUserInfo mtUserInfo;
    public static GuluUserInfo guluUserInfo;
    public static RealNameBean realName;
}
