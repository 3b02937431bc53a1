/*
 * Holds string constants that serve as Intent actions. Each value sits under the SDK's own package
 * prefix and is distinct from the others.
 */
package com.peltevan.mtsdk.common.config;

/**
 * Intent actions that choose the first page of the passport and user centre screens.
 */
public class Defines {
    /**
     * Receivers compare these as plain strings, so changing a value means changing every place
     * that sends or matches it. Two constants with one value could not be told apart.
     */
    public static final String INTENT_ACTION_PAY = "com.peltevan.mtsdk.action.PAY";
    public static final String INTENT_ACTION_UPDATE_ACCOUNT = "com.peltevan.mtsdk.action.UPDATE_ACCOUNT";
    public static final String INTENT_ACTION_NO_AUTH = "com.peltevan.mtsdk.action.NO_AUTH";
    public static final String INTENT_ACTION_LOADING = "com.peltevan.mtsdk.action.LOADING";
    public static final String INTENT_ACTION_LOGIN = "com.peltevan.mtsdk.action.LOGIN";
    public static final String INTENT_ACTION_NICKNAME = "com.peltevan.mtsdk.action.NICKNAME";
    public static final String INTENT_ACTION_NICKNAME_RET = "com.peltevan.mtsdk.action.NICKNAME_RET";
    public static final String INTENT_ACTION_FILL_REALNAME = "com.peltevan.mtsdk.action.FILL_REALNAME";
    public static final String INTENT_ACTION_PROTOCOL = "com.peltevan.mtsdk.action.PROTOCOL";
    public static final String INTENT_ACTION_REGISTER_BIND = "com.peltevan.mtsdk.action.REGISTER_BIND";
}
