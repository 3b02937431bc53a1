/*
 * Logs at info level, under one fixed tag, each SDK entry point the host calls (init, login, pay,
 * logout and forwarded activity lifecycle events) and the codes passed to the init, login and pay
 * callbacks. Each method only builds strings and writes one or more log lines, and no state is
 * kept between calls.
 */
package com.peltevan.mtsdk.common.log;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.peltevan.mtsdk.core.interfaces.MTSDKCallback;
import com.peltevan.mtsdk.model.MtPayInfo;
import com.peltevan.mtsdk.model.MtSetting;

/**
 * <p>
 * description: CP使用的情况，调用的是哪个接口
 */
public class CPUseLog {

    /**
     * Every line shares this tag, so filtering logcat by it shows the whole sequence of calls in
     * order.
     */
    private static final String TAG = "CP_USE_LOG";

    public static void logInitUse(Activity activity, MtSetting setting, MTSDKCallback callback){
        Log.i(TAG,"MTSDK-INIT--------CALL");
        // setting.toString() is called explicitly, so a null setting throws NullPointerException
        // here, while the callback line below just concatenates and prints "null";
        // activity.getClass() on the next line likewise throws on a null activity.
        Log.i(TAG,"MTSDK-INIT--------setting. " + setting.toString());
        Log.i(TAG,"MTSDK-INIT--------callback. " + callback);
        Log.i(TAG,"MTSDK-INIT--------context. " + activity.getClass());
    }

    public static void login(Activity act){
        Log.i(TAG,"MTSDK-login--------activity" + act);
    }

    public static void startPay(Activity activity, MtPayInfo info){
        // As in logInitUse, info.toString() throws on a null info, whereas the activity is
        // concatenated and tolerates null.
        Log.i(TAG,"MTSDK-startPay--------MtPayInfo" + info.toString());
        Log.i(TAG,"MTSDK-startPay--------activity" + activity);

    }

    public static void logout(Activity activity){
        Log.i(TAG,"MTSDK-logout--------activity" + activity);
    }

    public static void onResume(Activity activity) {
        Log.i(TAG,"MTSDK-onResume--------activity" + activity);
    }

    public static void onPause(Activity activity) {
        Log.i(TAG,"MTSDK-onPause--------activity" + activity);
    }

    public static void onCreate(Activity activity) {
        Log.i(TAG,"MTSDK-onCreate--------activity" + activity);
    }

    public static void onStart(Activity activity){
        Log.i(TAG,"MTSDK-onStart--------activity" + activity);
    }

    public static void onStop(Activity activity){
        Log.i(TAG,"MTSDK-onStop--------activity" + activity);
    }

    public static void onRestart(Activity activity){
        Log.i(TAG,"MTSDK-onRestart--------activity" + activity);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent){
        // Only the two codes and the activity are logged; the intent is accepted but not written.
        Log.i(TAG,"MTSDK-onActivityResult--------activity"+activity+",---requestCode:"+requestCode+",---resultCode:"+resultCode);

    }

    public static void onDestroy(Activity activity){
        Log.i(TAG,"MTSDK-onDestroy--------activity" + activity);
    }

    /**
     * 初始化回调
     */
    public static void initResult(int code) {
        Log.i(TAG,"MTSDK-initResult--------result:" + code);
    }

    /**
     * 登录回调
     */
    public static void loginResult(int code) {
        Log.i(TAG,"MTSDK-loginResult--------result:" + code);
    }

    /**
     * 支付回调
     */
    public static void payResult(int code) {
        Log.i(TAG,"MTSDK-payResult--------result:" + code);
    }

}
