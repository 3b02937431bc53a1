/*
 * Gives the host game one object for starting the SDK, logging in and out, starting a payment and
 * controlling the floating button, built on the lifecycle and config handling of MTSDKCommon.
 * State is shared through static MtConfig flags (isInit, isLogin, isLogining, isPaying) and the
 * static _callback, so the public methods check those flags first and show a toast instead of
 * acting when init or login has not happened. init must run first: it sets isInit, stores
 * _callback through initConfig and lets MtCore report success or failure. login, logout and the
 * non-guest pay path then post their work to the activity's UI thread, and results reach the game
 * through _callback.
 */
package com.peltevan.mtsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.morgoo.droidplugin.PluginHelper;
import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.config.Defines;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.common.log.CPUseLog;
import com.peltevan.mtsdk.core.GquanLoader;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.core.interfaces.MTSDKCallback;
import com.peltevan.mtsdk.core.interfaces.functions.Func0;
import com.peltevan.mtsdk.core.interfaces.functions.Func1;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.model.MtPayInfo;
import com.peltevan.mtsdk.model.MtSetting;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.utils.CrashHandler;
import com.peltevan.utils.HandleException;
import com.peltevan.utils.actlifelistener.ActPermissionListener;
import com.peltevan.utils.actlifelistener.LifeAttchManager;
import com.peltevan.utils.permission.PermissionApply;

public class MTSDK extends MTSDKCommon {

    String TAG = "MTSDK";
    /**
     * Double-checked locking: volatile makes the instance written inside the synchronized block
     * visible to threads that read it without taking the lock.
     */
    private static volatile MTSDK _mtSDK;
    /**
     * Built by the first init that finds it null, handed to GquanLoader for the APK install and
     * fed permission results by the observer registered with it; onMtsdkDistory clears it so a
     * later init builds and registers a new one.
     */
    private PermissionApply permissionApply;
    /** Set just before a failed login starts login again, so that start knows it is the retry. */
    private boolean loginRetry;

    /**
     * 获取 MTSDK 唯一实例
     */
    public static MTSDK getInstance() {
        if (_mtSDK == null) {
            synchronized (MTSDK.class) {
                if (_mtSDK == null) {
                    _mtSDK = new MTSDK();
                }
            }
        }
        return _mtSDK;
    }


    /**
     * The cheap steps (lifecycle observer, debug flag, permission helper, usage log, asset check)
     * run on every call, but the real setup runs only while MtConfig.isInit is false. isInit is
     * set to true before the asynchronous work, so a second call made in the meantime returns
     * early; it goes back to false if setup fails, which lets the game call init again.
     */
    public void init(final Activity activity, final MtSetting setting, final MTSDKCallback callback) {

        this.init(activity);
        HttpContants.initDebuged(activity);

        // The null guard keeps repeated init calls from registering more than one permission
        // observer.
        if (permissionApply == null) {
            permissionApply = new PermissionApply(activity);

            LifeAttchManager.getInstance().ObserveAct(activity, new ActPermissionListener() {
                @Override
                public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
                    permissionApply.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            });
        }

        CPUseLog.logInitUse(activity, setting, callback);
        initContainsG(activity);

        //check for init
        if (MtConfig.isInit) {
            return;
        }

        MtConfig.isInit = true;

        CrashHandler.getInstance().init(activity.getApplicationContext());
        // Resource lookup, config and MtCore setup run on the UI thread; any exception from them,
        // including the missing-parameter one from initConfig, ends in the catch below.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    ResUtil.init(activity);
                    initConfig(setting, callback);

                    // MtCore calls the first function with an announcement on success and the
                    // second on failure; the _callback used in both is the one initConfig has just
                    // stored.
                    MtCore.instance().init(activity, new Func1<String, Void>() {
                        @Override
                        public Void call(String announcement) {
                            // On success the bundled APK install is started before the
                            // announcement is shown and the game is told.
                            GquanLoader.getInstance().installAPK(activity, permissionApply);
                            MtCore.instance().showAnnouncement(activity, announcement);

                            if (_callback != null) {
                                MtConfig.isInit = true;
                                CPUseLog.initResult(MTSDKCallback.INIT_SUCCESS);
                                _callback.onInit(MTSDKCallback.INIT_SUCCESS);
                            }

                            return null;
                        }
                    }, new Func0() {
                        @Override
                        public Object call() {

                            if (_callback != null) {
                                // Resetting isInit lets a later init call run the whole setup
                                // again.
                                MtConfig.isInit = false;
                                CPUseLog.initResult(MTSDKCallback.INIT_FAILURE);
                                _callback.onInit(MTSDKCallback.INIT_FAILURE);
                            }
                            return null;
                        }
                    }, _callback);
                } catch (Exception e) {
                    Log.i(TAG, "init exp. " + e.getMessage());
                    MtConfig.isInit = false;

                    // initConfig throws before it registers _callback, so the caller's callback
                    // is the one told.
                    if (callback != null) {
                        CPUseLog.initResult(MTSDKCallback.INIT_FAILURE);
                        callback.onInit(MTSDKCallback.INIT_FAILURE);
                    }
                }
            }
        });

    }

    /**
     * Sets MtConfig.VersionContainsG only when the asset root lists a file named exactly
     * Gquan.apk. It never sets the flag back to false, and an error while listing assets is
     * printed and leaves the flag unchanged.
     */
    private void initContainsG(@NonNull final Activity activity) {
        try {
            AssetManager am = activity.getAssets();
            String[] files = am.list("");
            for (String fileName : files) {
                if (fileName.equals("Gquan.apk")) {
                    MtConfig.VersionContainsG = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes installedGuluApp, then, once init has happened, marks the user as logging in and
     * asks MtCore for a login on the UI thread. Retry example: on the first failure retry is
     * false, so loginRetry is set and login runs again; that second call reads retry as true, and
     * if it also fails LOGIN_FAILURE goes to _callback.
     */
    public void login(final Activity activity) {

        CPUseLog.login(activity);
        final boolean retry = loginRetry;
        loginRetry = false;

        // An error while checking for the installed app is swallowed and leaves installedGuluApp
        // at its previous value.
        try {
            if (MtCore.instance().getIsGuluguluInstall()) {
                MtConfig.installedGuluApp = true;
            } else {
                MtConfig.installedGuluApp = false;
            }
        } catch (Exception e) {

        }

        if (!MtConfig.isInit) {
            showMessage(activity, activity.getString(ResUtil.getString(activity, "mtsdk_message_on_init")));
        } else {

            // isLogin turns true before the result is known; both failure paths below set it back
            // to false.
            MtConfig.isLogin = true;
            MtConfig.isLogining = true;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The first function runs on success and only clears isLogining; the
                        // second gets the failure message to show.
                        MtCore.instance().getLogin(activity, new Func1<String, Void>() {
                            @Override
                            public Void call(String s) {
                                MtConfig.isLogin = true;
                                MtConfig.isLogining = false;
                                return null;
                            }
                        }, new Func1<String, Void>() {
                            @Override
                            public Void call(String message) {
                                MtConfig.isLogin = false;
                                MtConfig.isLogining = false;
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                // A failed login shows the message and starts login again once, so
                                // the user is prompted; a failed retry is reported to the game.
                                if (!retry) {
                                    loginRetry = true;
                                    login(activity);
                                } else if (_callback != null) {
                                    _callback.onLogin(MTSDKCallback.LOGIN_FAILURE, "");
                                }
                                return null;
                            }
                        });
                    } catch (Exception e) {
                        MtCore.instance().log.e(e);
                        // The retry after an exception happens only when a callback is registered,
                        // and only once: an exception in the retry is reported as a failed login.
                        if (_callback != null) {
                            HandleException.showWrong(activity, e.toString());
                            MtConfig.isLogin = false;
                            MtConfig.isLogining = false;
                            MtCore.instance().log.i("登录失败");
                            Toast.makeText(activity, activity.getResources().getString(ResUtil.getString("gulu_login_fail")), Toast.LENGTH_SHORT).show();
                            if (!retry) {
                                loginRetry = true;
                                login(activity);
                            } else {
                                _callback.onLogin(MTSDKCallback.LOGIN_FAILURE, "");
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Clears both login flags at once, then on the UI thread tells MtCore to log out and calls
     * _callback.onLogout if a callback is registered.
     */
    public void logout(final Activity activity) {
        CPUseLog.logout(activity);

        if (!MtConfig.isInit) {
            showMessage(activity, activity.getString(ResUtil.getString(activity, "mtsdk_message_on_init")));
        } else {
            MtConfig.isLogin = false;
            MtConfig.isLogining = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MtCore.instance().logout(1);
                    if (_callback != null) {
                        MtCore.instance().log.i("logout callback");
                        _callback.onLogout();
                    }
                }
            });
        }
    }

    /**
     * Checks run in order: init, then login, then isPaying. While a payment is marked as running,
     * the call does nothing and shows no message. A guest account is sent to the passport screen
     * with the update-account action instead. Otherwise isPaying is set before the null check and
     * cleared again only when payInfo is null; on the path that opens the pay screen, this method
     * leaves it true.
     */
    public void pay(final Activity activity, final MtPayInfo payInfo) {
        CPUseLog.startPay(activity,payInfo);
        if (!MtConfig.isInit) {
            showMessage(activity, activity.getString(ResUtil.getString(activity, "mtsdk_message_on_init")));
        } else if (!MtConfig.isLogin) {
            showMessage(activity, activity.getString(ResUtil.getString(activity, "mtsdk_message_on_login")));
        } else if (!MtConfig.isPaying) {

            if (MtCore.instance().isGuest()) {
                Intent bindIntent = new Intent(activity, MTPPassportRootAty.class);
                bindIntent.setAction(Defines.INTENT_ACTION_UPDATE_ACCOUNT);
                activity.startActivity(bindIntent);
            } else {
                MtConfig.isPaying = true;
                if (payInfo == null) {
                    showMessage(activity, activity.getString(ResUtil.getString(activity, "mtsdk_message_on_pay_param_err")));
                    MtConfig.isPaying = false;
                    return;
                }
                // payInfo sits in a Bundle under "info", and that Bundle sits in the intent under
                // "payInfo", so whoever reads it must unwrap both keys.
                final Bundle payBundle = new Bundle();
                payBundle.putSerializable("info", payInfo);
                final Intent payIntent = new Intent(activity, MTPUsercenterRootAty.class);
                payIntent.setAction(Defines.INTENT_ACTION_PAY);
                payIntent.putExtra("payInfo", payBundle);
                MtCore.instance().log.i("prepareToJumoToPayActivity:" + payBundle.toString());

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(payIntent);
                    }
                });
            }
        }
    }

    /**
     * Returns false and shows a toast before init; after init it asks MtCore.
     */
    public boolean isGuest(final Activity activity) {

        if (!MtConfig.isInit) {
            showMessage(activity, activity.getString(ResUtil.getString(activity, "mtsdk_message_on_init")));
            return false;
        } else {
            return MtCore.instance().isGuest();
        }
    }

    /**
     * Returns null when mtUserInfo is unset or getUid throws; the exception is printed, not passed
     * on.
     */
    public String getUid() {
        String uid = null;
        try {
            uid = MtConfig.mtUserInfo.getUid();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uid;
    }

    public boolean getFloatingShowStatus() {
        return MtCore.instance().getIsFloatingShowing();
    }


    /**
     * @return isShowFloat
     */
    public boolean getFloatingCanShowStatus() {
        return MtConfig.isShowFloat;
    }

    /**
     * The lifecycle listener in MTSDKCommon also shows the button on every resume and hides it on
     * pause, so a manual hide lasts only until the next resume.
     */
    public void showFloating() {
        MtCore.instance().setFloatButton(true);
    }

    public void hideFloating() {
        MtCore.instance().setFloatButton(false);
    }


    /**
     * The host Application has to forward attachBaseContext and onCreate here so the plugin
     * framework is set up.
     */
    public void applicationAttachBaseContext(Context base) {
        PluginHelper.getInstance().applicationAttachBaseContext(base);
    }

    public void applicationOncreate(Context base) {
        // base is cast to Application, so passing any other Context throws ClassCastException.
        PluginHelper.getInstance().applicationOnCreate(((Application) base).getBaseContext());
    }

    /**
     * Adds to the base teardown by dropping the permission helper.
     */
    @Override
    protected void onMtsdkDistory() {
        super.onMtsdkDistory();
        this.permissionApply = null;
    }

}
