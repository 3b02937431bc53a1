/*
 * Holds the SDK state that other code shares: the debug and init flags, the current Activity, the
 * init, app, device and user info, and the YeSDK callback. Every field is reached through a plain
 * getter, and most also have a setter. toJSON and toString expose the whole object as JSON.
 */
package cn.peltevan.yesdk.controllers.base;

import android.app.Activity;

import cn.peltevan.yesdk.controllers.callback.YeSDKCallback;
import cn.peltevan.yesdk.controllers.entity.AppInfo;
import cn.peltevan.yesdk.controllers.entity.DeviceInfo;
import cn.peltevan.yesdk.controllers.entity.InitInfo;
import cn.peltevan.yesdk.controllers.entity.UserInfo;
import cn.peltevan.yesdk.controllers.utils.JSON;

import org.json.JSONObject;

public abstract class BaseFunction {
    private boolean isDebug = false;
    private boolean isInit = false;
    private Activity activity = null;
    private YeSDKLog yeSDKLog = new YeSDKLog();
    /**
     * initInfo and userInfo exist from construction and have no setters, so callers fill in the
     * returned objects. appInfo, deviceInfo, activity and the callback stay null until set.
     */
    private InitInfo initInfo = new InitInfo();
    private AppInfo appInfo = null;
    private DeviceInfo deviceInfo = null;
    private UserInfo userInfo = new UserInfo();
    private YeSDKCallback yeSDKCallback = null;

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public boolean isInit() {
        return isInit;
    }

    public void setInit(boolean init) {
        isInit = init;
    }

    public YeSDKCallback getYeSDKCallback() {
        return yeSDKCallback;
    }

    public void setYeSDKCallback(YeSDKCallback yeSDKCallback) {
        this.yeSDKCallback = yeSDKCallback;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public YeSDKLog getYeSDKLog() {
        return yeSDKLog;
    }

    public InitInfo getInitInfo() {
        return initInfo;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Passes this object to JSON.BeanToJson; toString prints the result.
     */
    public JSONObject toJSON() {
        return JSON.BeanToJson(this);
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
