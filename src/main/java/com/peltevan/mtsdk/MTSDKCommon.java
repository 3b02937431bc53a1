/*
 * Shared base for MTSDK that holds the global callback and reacts to the game activity's
 * lifecycle. The IMtLifecycle methods only log usage. The real work is in lifeListener, which init
 * attaches to the first activity it receives: on resume it may report a cancelled login and shows
 * the float button, on pause it hides the button, and on destroy it tears the SDK down through
 * onMtsdkDistory. initConfig checks an MtSetting and copies it into static MtConfig fields,
 * storing the callback only after the check passes.
 */
package com.peltevan.mtsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.peltevan.mtsdk.common.log.CPUseLog;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.core.interfaces.IMtLifecycle;
import com.peltevan.mtsdk.core.interfaces.MTSDKCallback;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.model.MtSetting;
import com.peltevan.utils.actlifelistener.ActLifeListener;
import com.peltevan.utils.actlifelistener.LifeAttchManager;

/**
 * MTSDKCommon 类定义了 SDK 所具有的一些共同方法。
 */
public class MTSDKCommon implements IMtLifecycle {

    /**
     * Static so MTSDK's async callbacks and the lifecycle listener reach the same object; it is
     * null until initConfig succeeds and again after teardown.
     */
    public static MTSDKCallback _callback;

    /**
     * Makes only the first init after construction or teardown attach lifeListener; onMtsdkDistory
     * resets it.
     */
    private boolean inited = false;

    @Override
    public void onCreate(Activity activity) {
        CPUseLog.onCreate(activity);
    }

    @Override
    public void onStart(Activity activity) {
        CPUseLog.onStart(activity);
    }

    @Override
    public void onResume(Activity activity) {
        CPUseLog.onResume(activity);
    }

    protected void init(Activity activity) {

        if (!inited) {
            inited = true;
            LifeAttchManager.getInstance().ObserveAct(activity, lifeListener);
        }

        // The application context is refreshed on every call, not only the first.
        MtConfig.mApplicationContext = activity.getApplicationContext();
    }

    @Override
    public void onPause(Activity activity) {
        CPUseLog.onPause(activity);
    }

    @Override
    public void onStop(Activity activity) {
        CPUseLog.onStop(activity);
    }

    @Override
    public void onRestart(Activity activity) {
        CPUseLog.onRestart(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        CPUseLog.onDestroy(activity);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        CPUseLog.onActivityResult(activity, requestCode, resultCode, intent);
    }

    /**
     * 初始化必要变量
     *
     * @param setting  初始化配置项
     * @param callback 回调
     * @throws Exception
     */
    protected void initConfig(@NonNull MtSetting setting, MTSDKCallback callback) throws Exception {

        // appId, appKey and gameVersion must all be non-null and non-empty; otherwise it throws
        // before anything, _callback included, is changed.
        if (TextUtils.isEmpty(setting.getAppId()) || TextUtils.isEmpty(setting.getAppKey()) || TextUtils.isEmpty(setting.getGameVersion())) {
            throw new Exception("缺少参数");
        }

        _callback = callback;
        MtConfig.mtAppId = setting.getAppId();
        MtConfig.mtAppKey = setting.getAppKey();
        // Only a null channel falls back to the default; an empty string is kept as given.
        MtConfig.mtAppChannel = setting.getAppChannel() == null ? "gulusdk_android" : setting.getAppChannel();
        MtConfig.gameVersion = setting.getGameVersion();
        MtConfig.isShowUserCenterPay = setting.isShowPay();
        MtConfig.fromSite = setting.getAppId();

        // The WeChat fields are overwritten only when wx params are given, so values from an
        // earlier setting stay when a later one has none.
        if (setting.getWxParamInfo() != null) {
            MtConfig.wxAppId = setting.getWxParamInfo().getWxAppId();
            MtConfig.wxPayAppKey = setting.getWxParamInfo().getWxPayAppKey();
            MtConfig.wxPayPartnerId = setting.getWxParamInfo().getWxPayPartnerId();
        }
    }

    /**
     * context is cast to Activity to post on its UI thread, so any other Context throws; null is
     * ignored.
     */
    protected void showMessage(Context context, String message) {
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private ActLifeListener lifeListener = new ActLifeListener() {

        @Override
        public void onCreate(Bundle savedInstanceState) {

        }

        @Override
        public void onStart() {

        }

        @Override
        public void onResume() {

            Log.i("MTSDKLife", "onResume");

            if (MtConfig.isInit) {

                Log.i("tag", "loginCancel:" + MtCore.isRetrieve + ",isAuthLogin:" + MtCore.isAuthLogin);
                // If isAuthLogin is set and isRetrieve is not when the game resumes, the login
                // counts as cancelled: both flags and the login state are reset and LOGIN_CANCEL
                // goes to _callback.
                if (!MtCore.isRetrieve && MtCore.isAuthLogin) {
                    MtCore.isAuthLogin = false;
                    MtCore.isRetrieve = false;
                    MtConfig.isLogin = false;
                    MtConfig.isLogining = false;
                    Log.i("tag", "cancelLogin");
                    _callback.onLogin(MTSDKCallback.LOGIN_CANCEL, "");
                }

                // Shown on each resume after init and matched by the hide in onPause.
                MtCore.instance().setFloatButton(true);

            }


        }

        @Override
        public void onPause() {
            Log.i("MTSDKLife", "onPause");
            MtCore.instance().setFloatButton(false);
        }

        @Override
        public void onStop() {
            Log.i("MTSDKLife", "onStop");
        }

        @Override
        public void onDestroy() {

            if (MtConfig.isShowFloat) {
                MtCore.instance().setFloatButton(false);
            }
            // Teardown follows the hide, so MtCore is told to hide the button before its own
            // destroy runs.
            onMtsdkDistory();
        }
    };

    /**
     * Clears _callback and inited so the next init attaches lifeListener again; subclasses
     * override it to add their own cleanup.
     */
    protected void onMtsdkDistory() {
        MtCore.instance().onDestroyMtsdk();
        _callback = null;
        inited = false;
    }
}
