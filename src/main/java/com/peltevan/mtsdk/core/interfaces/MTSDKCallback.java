package com.peltevan.mtsdk.core.interfaces;

public interface MTSDKCallback {

	 /**
     * @see MTSDKCallback#onInit(int)
     */
    public static final int INIT_SUCCESS = 0;

    /**
     * @see MTSDKCallback#onInit(int)
     */
    public static final int INIT_FAILURE = -1;

    /**
     * @see MTSDKCallback#onLogin(int, String)
     */
    public static final int LOGIN_SUCCESS = 0;

    /**
     * @see MTSDKCallback#onLogin(int, String)
     */
    public static final int LOGIN_FAILURE = -1;

    /**
     * @see MTSDKCallback#onLogin(int, String)
     */
    public static final int LOGIN_CANCEL = -2;


    /**
     * @see MTSDKCallback#onBuy(int)
     */
    public static final int PAY_SUCCESS = 0;

    /**
     * @see MTSDKCallback#onBuy(int)
     */
    public static final int PAY_FAILURE = -1;

    /**
     * @see MTSDKCallback#onBuy(int)
     */
    public static final int PAY_CANCEL = -2;


    /**
     * the SDK initialization callback.
     * @param state int init code
     */
    void onInit(int state);

    /**
     * The login callback.
     * @param state int login code
     * @param content loginInfo
     */
    void onLogin(int state, String content);

    /**
     * the logout callback.
     * please refresh User-Information in the game.
     */
    void onLogout();

    /**
     * the pay callback.
     * @param state int pay code
     */
    void onBuy(int state);

}
