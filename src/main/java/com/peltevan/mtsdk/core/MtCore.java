/*
 * MtCore is the process-wide hub that starts the SDK, logs accounts in, and manages the floating
 * button and shared dialogs; most of its state lives in static fields here and in MtConfig. init
 * stores the game's Activity and callback, loads texts and the channel, then sends a signed init
 * request whose answer sets MtConfig display flags and builds the floating and camera components.
 * Every login path sends a signed request, and each 200 response ends in login(String, ...), which
 * decrypts the payload, fills MtConfig.mtUserInfo and guluUserInfo, and moves the passport
 * activity to its loading step. autoLogin sends nothing unless MtConfig.isInit is true, and
 * onDestroyMtsdk resets everything so that the next instance() must be followed by init again.
 */
package com.peltevan.mtsdk.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.peltevan.mtsdk.AuthorizationLogin;
import com.peltevan.mtsdk.CameraButton;
import com.peltevan.mtsdk.FloatingWindow;
import com.peltevan.mtsdk.Hug;
import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.SPUtil;
import com.peltevan.mtsdk.common.SignMaker;
import com.peltevan.mtsdk.common.config.Defines;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.core.interfaces.MTSDKCallback;
import com.peltevan.mtsdk.core.interfaces.functions.Func0;
import com.peltevan.mtsdk.core.interfaces.functions.Func1;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.mtsdk.model.GuluUserInfo;
import com.peltevan.mtsdk.model.MTUserInfo;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.passport.ui.MTPAnnouncementDialog;
import com.peltevan.mtsdk.passport.ui.MTPDialog;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.mtsdk.realname.RealNameBean;
import com.peltevan.utils.AESCrypt;
import com.peltevan.utils.HandleException;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through instance(); apart from the constructor call in instance(), it keeps no
 * per-object state that outlives onDestroyMtsdk.
 */
public class MtCore {
    /**
     * Context given to init. getProcessingDialog, innerLogin's error path and getGRing cast it to
     * Activity, so init must receive an Activity.
     */
    private Context _context;
    /**
     * Receives LOGIN_CANCEL from authorizationLogin and onLogout from logout(int); it is null
     * before init and after onDestroyMtsdk.
     */
    private MTSDKCallback _callback;

    /**
     * One loading dialog shared by every caller; getProcessingDialog(true) creates it lazily on
     * _context and getProcessingDialog(false) dismisses it and drops the reference, so the next
     * show builds a new one.
     */
    private static Dialog _loadingDialog;
    private FloatingWindow _floatButton;
    private CameraButton _cameraButton;
    /**
     * Localized texts filled from resources in init and nulled by onDestroyMtsdk; showDialog and
     * showNetworkErrDialog pass them as dialog content and button label.
     */
    private static String defDialogButtonText;
    private static String defDialogNetworkErrText;
    private static String defLoginErr0Text;
    private static String defLoginErr1Text;
    private static String defForumNotExistErrText;
    /**
     * Both public flags are reset to false by clearLoginInfo and onDestroyMtsdk; nothing in this
     * class sets them to true.
     */
    public static boolean isRetrieve = false;
    public static boolean isAuthLogin = false;
    /**
     * True only after gAuth received a positive forumId. While true, gAuth sends no request.
     * clearLoginInfo, a successful non-guest login and onDestroyMtsdk reset it.
     */
    private static boolean _isAuthenticated = false;
    private static MtCore _mtCore;
    /**
     * Created in init and set to null by onDestroyMtsdk; setFloatButton tests it for null to tell
     * whether init has run.
     */
    public static MTPLog log;
    /**
     * Built in init from the context cast to Activity; getIsGuluguluInstall calls through it, so
     * that method needs init to have run first.
     */
    public static AuthorizationLogin authorizationLogin;

    /**
     * Lazily creates the single instance. Because onDestroyMtsdk sets _mtCore to null, the next
     * call returns a fresh object whose fields are empty until init runs again.
     */
    public static MtCore instance() {
        if (_mtCore == null)
            _mtCore = new MtCore();
        return _mtCore;
    }

    /**
     * 第一次初始化
     *
     * @param context
     * @throws JSONException
     */
    public void init(final Context context, final Func1<String, Void> funcSuc, final Func0 funcFail, MTSDKCallback callback) throws JSONException {
        _context = context;
        _callback = callback;
        // ResUtil must be initialised before the ResUtil.getString lookups below, or those
        // resource ids cannot be resolved.
        ResUtil.init(context);
        log = MTPLog.getInstance();
        // New user-info holders replace any from an earlier init; MTUserInfo gets the context,
        // presumably for its own storage.
        MtConfig.mtUserInfo = new MTUserInfo(context);
        MtConfig.guluUserInfo = new GuluUserInfo();
        // The cast throws ClassCastException for a non-Activity context, and init then stops
        // before the texts and the request below.
        authorizationLogin = new AuthorizationLogin((Activity) context);

        defDialogButtonText = context.getString(ResUtil.getString("tips_common_confirm_sure_but_text"));
        defDialogNetworkErrText = context.getString(ResUtil.getString("tips_network_connection_failure"));
        defLoginErr0Text = context.getString(ResUtil.getString("mtp_passport_login_errTxt_90001"));
        defLoginErr1Text = context.getString(ResUtil.getString("mtp_passport_login_errTxt_m11"));
        defForumNotExistErrText = context.getString(ResUtil.getString("mtsdk_message_forumId_err"));
        // Depends on authorizationLogin having been created just above; moving this check earlier
        // would hit a null field.
        if (getIsGuluguluInstall()) {
            MtConfig.installedGuluApp = true;
        } else {
            MtConfig.installedGuluApp = false;
        }

        // The channel comes from Utils.getChannel first and falls back to the "channel" key of the
        // SDK config JSON. If both are empty, MtConfig.mtAppChannel keeps whatever value it
        // already had.
        String distributionKey = Utils.getChannel(context);
        if (TextUtils.isEmpty(distributionKey)) {
            distributionKey = getDistributionKey(context);
        }

        log.i("distributionKey: " + distributionKey);
        if (!TextUtils.isEmpty(distributionKey)) {
            MtConfig.mtAppChannel = distributionKey;
        }


        // Shown before the request. Each branch of the response handler dismisses it, and
        // dismissing twice does nothing because getProcessingDialog(false) checks for null.
        getProcessingDialog(true);
        String url = HttpContants.getUrl(HttpContants.INIT);
        JSONObject data = new JSONObject();
        data.put("pid", MtConfig.mtAppId);
        data.put("key", MtConfig.mtAppKey);
        // "version" is a fixed literal, sent next to the game's own app_version.
        data.put("version", "3.2.2");
        data.put("app_version", MtConfig.gameVersion);
        data.put("app_channel", MtConfig.mtAppChannel);

        log.i("((MTPUsercenterRootAty)root).: " + data);

        // Mode 0 of SignMaker.getSignUrl turns the JSON fields into the signed URL; the deviceid
        // parameter is appended only after signing returns.
        url = SignMaker.getSignUrl(data, url, 0);
        url += "&deviceid=android_" + Utils.getDeviceId(_context);

        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                // Only HTTP 200 is parsed; any other status hides the dialog and calls funcFail
                // without reading the body.
                if (httpCode == 200) {
                    getProcessingDialog(false);
                    log.i("init. resp: " + response);
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // getString and getInt throw when "ik" or "app_an" is absent, so both are
                        // required, whereas app_jp, app_g, app_realname and app_realnotice are
                        // optional and leave the old MtConfig values untouched when missing.
                        MtConfig.mtUserInfo.setIk(data.getString("ik"));
                        // Example: app_an 1 gives isShowFloat true; any other number, such as 0 or
                        // 2, gives false.
                        MtConfig.isShowFloat = data.getInt("app_an") == 1;

                        if (data.has("app_jp")) {
                            MtConfig.isShowCamera = data.getInt("app_jp") == 1;
                        }
                        log.i("showG:isShowFloat： " + MtConfig.isShowFloat);
                        // funcSuc runs before app_g, app_realname and app_realnotice are read and
                        // before the VersionContainsG override, so code inside the callback still
                        // sees the MtConfig values from before this response.
                        funcSuc.call(data.has("app_gg") ? data.getString("app_gg") : "");

                        if (data.has("app_g")) {
                            MtConfig.isShowG = data.getInt("app_g") == 1;
                            log.i("showG: " + MtConfig.isShowG);
                        }

                        if (data.has("app_realname")) {
                            MtConfig.needRealName = data.getInt("app_realname") == 1;
                        }

                        if (data.has("app_realnotice")) {
                            MtConfig.realNameNotice = data.getString("app_realnotice");
                        }

                        // A build without VersionContainsG forces isShowG and isShowCamera off
                        // whatever the server sent.
                        if (!MtConfig.VersionContainsG) {
                            MtConfig.isShowG = false;
                            MtConfig.isShowCamera = false;
                        }

                        // The floating and camera components are created only after a successful
                        // init response; a later init replaces them.
                        initComponent(_context);
                    } else {
                        funcFail.call();
                    }
                } else {
                    getProcessingDialog(false);
                    funcFail.call();
                }
                getProcessingDialog(false);
            }
        });
    }

    /**
     * Returns "" when the SDK config text is not valid JSON or has no "channel" key; the
     * JSONException is only logged.
     */
    private String getDistributionKey(Context context) {
        String channel = "";
        try {
            JSONObject jsonObject = new JSONObject(Utils.readSDKConfig(context));
            channel = jsonObject.getString("channel");
        } catch (JSONException e) {
            log.d("read config error.");
        }

        return channel;
    }

    /**
     * The floating window gets the application's WindowManager and is initialised at once. The
     * camera button is only constructed here.
     */
    private void initComponent(Context context) {
        _floatButton = new FloatingWindow(
                context,
                (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        _floatButton.init();
        _cameraButton = new CameraButton(context);
        log.i("float button." + _floatButton + ", cam." + _cameraButton);
    }

    /**
     * 自动登陆
     *
     * @param context
     * @throws UnsupportedEncodingException
     * @throws GeneralSecurityException
     * @throws JSONException
     */
    //region 游戏登录
    public void getLogin(final Context context, final Func1<String, Void> funcSuc, final Func1<String, Void> funcFail) throws UnsupportedEncodingException, GeneralSecurityException, JSONException {
        // Hides any loading dialog left open; the token path may show it again inside autoLogin.
        getProcessingDialog(false);
        String url = HttpContants.getUrl(HttpContants.USER_LOGIN);
        String lt = MtConfig.mtUserInfo.getLt();
        String loginToken = MtConfig.mtUserInfo.getLoginToken();

        // Logs only whether a token exists, never the token itself.
        log.i("检查登录token:" + (TextUtils.isEmpty(loginToken) ? "empty" : "present"));

        if (!TextUtils.isEmpty(loginToken)) {
            url = HttpContants.getUrl(HttpContants.CHECK_TOKEN);
            log.d("login->url: " + url);
            // The token is passed as lk only to select autoLogin's token branch; acc is "", so
            // acc, pwd and lt are not added to the request.
            autoLogin(context, url, loginToken, "", "", 0, funcSuc, funcFail);
        } else if (!lt.equals("0") || TextUtils.isEmpty(MtConfig.mtUserInfo.getAcc())
                || TextUtils.isEmpty(MtConfig.mtUserInfo.getPwd())) {
            if (lt.equals("5")) {
                String guid = Utils.getGuid(context, MtConfig.mtAppChannel);
                autoLogin(context, url, "", guid, "", 5, funcSuc, funcFail);
            } else {
                // 跳转至登录页面 提示手动登录
                Intent intent = new Intent(context, MTPPassportRootAty.class);
                // The passport activity is started with an empty action when the authorization app
                // is installed, and with INTENT_ACTION_NO_AUTH otherwise. Neither funcSuc nor
                // funcFail runs on this path.
                if (MtConfig.installedGuluApp) {
                    intent.setAction("");
                } else {
                    intent.setAction(Defines.INTENT_ACTION_NO_AUTH);
                }
                context.startActivity(intent);
            }
        } else {
            autoLogin(context, url, "", MtConfig.mtUserInfo.getAcc(), MtConfig.mtUserInfo.getPwd(), 0, funcSuc, funcFail);
        }
    }

    /**
     * Logs in with an account and password typed by the user, always with lt 0. Exceptions raised
     * while building the request are logged and shown through HandleException on the init
     * Activity.
     */
    public void innerLogin(final String acc, final String pwd, final Context context, final Func1<String, Void> funcSuc, final Func1<String, Void> funcFail) {
        try {
            autoLogin(context, HttpContants.getUrl(HttpContants.USER_LOGIN), "", acc, pwd, 0, funcSuc, funcFail);

        } catch (Exception e) {
            log.e(e);
            HandleException.showWrong((Activity) _context, e.toString());
        }

    }

    /**
     * Builds and sends one signed login request. Before init it only hides the loading dialog and
     * returns without calling either callback. A non-empty lk selects token login; acc, pwd and lt
     * are sent only when acc is non-empty. Each HTTP 200 answer is passed on to login(String,
     * ...).
     */
    private void autoLogin(final Context context, String url, String lk, String acc, String pwd, final int lt, final Func1<String, Void> funcSuc, final Func1<String, Void> funcFail) throws UnsupportedEncodingException, GeneralSecurityException, JSONException {
        log.i("auto login start..., sdk init status: " + MtConfig.isInit);
        if (!MtConfig.isInit) {
            getProcessingDialog(false);
            log.i("init first.");
        } else {
            JSONObject data = new JSONObject();
            if (!TextUtils.isEmpty(lk)) {
                try {
                    // The value sent as "lk" comes from decrypting the token stored in MtConfig,
                    // not from the lk argument. If decrypting or parsing fails, the saved login is
                    // cleared and the caller gets JSONException("LoginTokenError").
                    data.put("lk", new JSONObject(getDataFromLoginToken(MtConfig.mtUserInfo.getLoginToken())).getJSONObject("data").getString("lk"));
                    // The loading dialog is built on _context, so it is shown only when the
                    // caller's context is that same init Activity.
                    if (context == _context)
                        getProcessingDialog(true);

                } catch (Exception e) {
                    log.e(e);
                    clearLoginInfo();
                    throw new JSONException("LoginTokenError");
                }
            }
            data.put("pid", MtConfig.mtAppId);
            data.put("channel", MtConfig.mtAppChannel);
            data.put("info", Utils.getDeviceId(_context));
            data.put("rid", MtConfig.mtUserInfo.getRid());
            log.d("auto login::acc->" + (TextUtils.isEmpty(acc) ? "empty" : "present"));
            // pwd is replaced by "" when empty, so a GUID login (lt 5) sends an empty password
            // field.
            if (!TextUtils.isEmpty(acc)) {
                data.put("acc", acc);
                data.put("pwd", TextUtils.isEmpty(pwd) ? "" : pwd);
                data.put("lt", lt);
            }
            // Only the field names are logged, keeping acc and pwd values out of the log.
            log.d("auto login::data->" + data.names());
            log.d("auto login::url->" + url);
            // Mode 1 signs these login fields, unlike mode 0 used by init.
            url = SignMaker.getSignUrl(data, url, 1);
            HttpUtil.get(url, new HttpResponseHandler() {
                @Override
                public void onResponse(String url, int httpCode, String response) throws JSONException {
                    log.i("network::response,url: " + Uri.parse(url).getPath() + ",httpCode:" + httpCode);
                    if (httpCode == 200) {
                        // The same lt goes on to login(String, ...), which stores it as the user's
                        // lt after a success.
                        login(response, context, lt, funcSuc, funcFail);
                    } else {
                        getProcessingDialog(false);
                        log.d("network::connect failure.");
                        // A failed request says nothing of the account, so the saved login stays.
                        if (funcFail != null) {
                            funcFail.call("");
                        } else
                            showDialog(context, defDialogNetworkErrText, defDialogButtonText, false, null);
                    }
                }
            });
        }
    }
    //endregion

    public void login(final Context context, String encodeUrl, final int lt, final Func1<String, Void> funcSuc, final Func1<String, Void> funcFail) {
        HttpUtil.get(encodeUrl, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("network::response,url: " + Uri.parse(url).getPath() + ",httpCode:" + httpCode);
                if (httpCode == 200) {
                    login(response, context, lt, funcSuc, funcFail);
                } else {
                    getProcessingDialog(false);
                    log.d("network::connect failure.");
                    if (funcFail != null) {
                        funcFail.call("");
                    }

                    showDialog(context, defDialogNetworkErrText, defDialogButtonText, false, null);
                }
            }
        });
    }

    /**
     * Handles every 200 login response. It decrypts loginInfo, clears the saved login on a
     * non-zero code, and on code 0 stores the returned fields in MtConfig and opens the passport
     * loading step. Failures in decrypting or parsing reach funcFail only when one was given.
     */
    public void login(final String loginInfo, final Context context, final int lt, final Func1<String, Void> funcSuc, final Func1<String, Void> funcFail) {
        log.d("auto login->response: " + (TextUtils.isEmpty(loginInfo) ? "empty" : "present"));

        getProcessingDialog(false);
        // The response replaces the stored login token only if one was already stored. Token
        // logins therefore keep rolling the token forward, while an account login that follows
        // clearLoginInfo stores none.
        if (!TextUtils.isEmpty(MtConfig.mtUserInfo.getLoginToken())) {
            MtConfig.mtUserInfo.setLoginToken(loginInfo);
        }
        try {
            // Tries the context-based device-id key first and then the key built without a
            // context; if both fail, the exception reaches the catch blocks at the end.
            JSONObject json = new JSONObject(getDataFromLoginToken(loginInfo));
            int code = json.getInt("code");

            // lt is emptied before the code is checked and is written again only on success.
            MtConfig.mtUserInfo.setLt("");
            log.i("json: code " + code);
            // On failure the message comes from "msg", or from the gulu_system_error resource when
            // msg is empty. With no funcFail, only code 9997 does anything more: it logs out and
            // retries automatically.
            if (code != 0) {
                clearLoginInfo();
                String errmsg = json.getString("msg");
                log.i("login fail.." + errmsg);
                if (TextUtils.isEmpty(errmsg)) {
                    try {
                        errmsg = _context.getResources().getString(ResUtil.getString("gulu_system_error"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (funcFail != null) {
                    funcFail.call(errmsg);
                } else if (code == 9997) {
                    autoLoginFailure();
                }
            } else {
                // funcSuc is called before the data fields are read. If a required field below is
                // missing, the final catch also calls funcFail and clears the login, so both
                // callbacks can run for one response.
                if (funcSuc != null) {
                    funcSuc.call("");
                }

                JSONObject data = json.getJSONObject("data");
                // "ik" is optional here: a missing or JSON-null value leaves the ik from init in
                // place.
                if (!data.isNull("ik"))
                    MtConfig.mtUserInfo.setIk(data.getString("ik"));
                String pname = data.getString("nickname");
                // pname is cut at the first "&" only when it is not the first character: "abc&x"
                // becomes "abc", while "&abc" stays whole. pname is used only as the username of
                // third-party users; the nickname fields get the full string.
                if (pname.indexOf("&") > 0)
                    pname = pname.substring(0, pname.indexOf("&"));
                String acc = data.getString("acc");

                // lk, bk, uid, nickname, bindmobile and bindemail are read with getString, so a
                // response missing any of them ends in the final catch.
                MtConfig.mtUserInfo.setLt(String.valueOf(lt));
                MtConfig.mtUserInfo.setLk(data.getString("lk"));
                MtConfig.mtUserInfo.setBk(data.getString("bk"));
                MtConfig.mtUserInfo.setUid(data.getString("uid"));

                MtConfig.guluUserInfo.setNickName(data.getString("nickname"));
                MtConfig.mtUserInfo.setNickname(data.getString("nickname"));
                MtConfig.mtUserInfo.setPhone(data.getString("bindmobile"));
                MtConfig.mtUserInfo.setMail(data.getString("bindemail"));
                // Both fields share one try block, so a missing gender also leaves the signature
                // unset.
                try {
                    MtConfig.guluUserInfo.setSex(data.getString("gender"));
                    MtConfig.guluUserInfo.setSign(data.getString("signatureinfo"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The username is the account name, replaced by the trimmed pname when MTUserInfo
                // reports a third-party user.
                if (data.has("acc")) {
                    MtConfig.mtUserInfo.setAcc(acc);
                    MtConfig.guluUserInfo.setUsername(acc);

                    if (MtConfig.mtUserInfo.isThirdPartyUser())
                        MtConfig.guluUserInfo.setUsername(pname);
                }

                if (data.has("avatar")) {
                    MtConfig.guluUserInfo.setHeadImageUrl(data.getString("avatar"));
                }

                try {
                    // "active" holds JSON text inside a string, so it is parsed a second time;
                    // failures are printed and skipped.
                    if (data.has("active")) {
                        JSONObject active = new JSONObject(data.getString("active"));

                        MtConfig.guluUserInfo.setActivate(active.getInt("need"));
                        MtConfig.guluUserInfo.setNeedCode(active.getInt("check"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A fresh RealNameBean replaces the previous account's data on every successful
                // login; name, identityno and birthday are copied only when state is 1.
                MtConfig.realName = new RealNameBean();
                if (data.has("real")) {
                    try {
                        JSONObject rn = new JSONObject(data.getString("real"));
                        MtConfig.realName.realNamed = rn.getInt("state") == 1;
                        if (MtConfig.realName.realNamed) {
                            MtConfig.realName.userName = rn.getString("name");
                            MtConfig.realName.cardId = rn.getString("identityno");
                            MtConfig.realName.birthday = rn.getString("birthday");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Both branches open the loading step, but a non-guest login also resets
                // _isAuthenticated so that gAuth authenticates again with the new lk.
                if (!isGuest()) {
                    _isAuthenticated = false;
                    loginIng(context);
                } else {
                    loginIng(context);
                }
            }
        } catch (GeneralSecurityException e) {
            String info = "";
            try {
                JSONObject json = new JSONObject(loginInfo);
                if (json.getInt("code") != 0) {
                    info = json.getString("msg");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (funcFail != null) {
                clearLoginInfo();
                funcFail.call(info);
            }
        } catch (Exception e) {
            if (funcFail != null) {
                clearLoginInfo();
                funcFail.call("");
            }
            log.e(e);
        }
    }

    /**
     * 自动登陆没成功
     */
    private void autoLoginFailure() {
        // Clears the login, hides the float button and immediately starts a fresh automatic login.
        log.i("auto login fail..");
        logout(true);
    }

    /**
     * Sets both flags before the request so that showFloatButton, which needs isLogining false,
     * keeps the button hidden meanwhile. The callbacks and the catch reset them. If getLogin opens
     * the passport screen instead, no callback runs and both flags stay true.
     */
    private void tryAutoLogin() {
        MtConfig.isLogin = true;
        MtConfig.isLogining = true;
        try {
            getLogin(_context, new Func1<String, Void>() {
                @Override
                public Void call(String o) {
                    MtConfig.isLogin = true;
                    MtConfig.isLogining = false;

                    return null;
                }
            }, new Func1<String, Void>() {
                @Override
                public Void call(String o) {
                    MtConfig.isLogin = false;
                    MtConfig.isLogining = false;

                    return null;
                }
            });
        } catch (Exception e) {
            MtConfig.isLogin = false;
            MtConfig.isLogining = false;
            log.e(e);
        }
    }

    /**
     * Fetches profile data for the current uid. Fields are copied only when the body's own code is
     * 200; in every other case the flow still continues to loginIng. A body that is not valid JSON
     * makes the handler throw before loginIng runs.
     */
    private void getGuluUserInfo(final Context context) {
        String url = HttpContants.getGUrl(String.format(HttpContants.G_BASE, MtConfig.mtUserInfo.getUid()));
        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("GuluSdk info: url=" + url + ", httpCode=" + httpCode + ", response=" + response);
                if (httpCode == 200) {
                    JSONObject json = new JSONObject(response);
                    int code = json.getInt("code");
                    if (code == 200) {
                        JSONObject data = json.getJSONObject("data");
                        log.i("GuluSdk data: " + data.toString());
                        MtConfig.guluUserInfo.setSex(data.getString("gender"));
                        MtConfig.guluUserInfo.setSign(data.getString("signature"));
                        MtConfig.guluUserInfo.setNickName(data.getString("nickname"));
                        MtConfig.guluUserInfo.setHeadImageUrl(data.getString("avatarImageUrl"));
                        MtConfig.guluUserInfo.setRole(data.getString("role"));
                    }
                    loginIng(context);
                } else {
                    loginIng(context);
                }
            }
        });
    }

    /**
     * An exact MTPPassportRootAty, not a subclass, is told directly to show its loading fragment.
     * Any other context starts that activity with INTENT_ACTION_LOADING, which requires a context
     * able to start activities without FLAG_ACTIVITY_NEW_TASK, such as an Activity.
     */
    private void loginIng(Context context) {
        getProcessingDialog(false);

        if (context.getClass().equals(MTPPassportRootAty.class)) {
            Log.d("mtsdk", "loginIng,jumpAccountLoadingFragment");
            ((MTPPassportRootAty) context).jumpAccountLoadingFragment();
        } else {
            Log.d("mtsdk", "loginIng,Intent,jumpAccountLoadingFragment");
            Intent intent = new Intent(context, MTPPassportRootAty.class);
            intent.setAction(Defines.INTENT_ACTION_LOADING);
            context.startActivity(intent);
        }
    }

    /**
     * 从Token解析用户信息
     */
    private String getDataFromLoginToken(String loginInfo) throws UnsupportedEncodingException, GeneralSecurityException {
        try {
            return newGetFromLoginToken(loginInfo);
        } catch (Exception e) {
            return oldGetFromLoginToken(loginInfo);
        }

    }

    /**
     * The key is the UTF-8 bytes of Utils.MD5 applied to the device id read without a context, and
     * the IV is a fixed 16-byte array. The token is Base64-decoded, decrypted with AESCrypt and
     * read as UTF-8.
     */
    private String oldGetFromLoginToken(String loginInfo) throws UnsupportedEncodingException, GeneralSecurityException {
        String key = Utils.MD5(Utils.getDeviceId());
        byte[] iv = new byte[]{(byte) 0xc8, (byte) 0xdd, (byte) 0xa2,
                0x07, 0x22, (byte) 0x87, 0x16, (byte) 0xbe, 0x63,
                (byte) 0xb3, (byte) 0xba, (byte) 0xa7, 0x28,
                (byte) 0xdc, 0x52, (byte) 0xff};
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("utf8"), "AES");
        Log.i("tag", "password: <hidden>");
        byte[] encrypted = Base64.decode(loginInfo.getBytes(), Base64.DEFAULT);
        return new String(AESCrypt.decrypt(secretKeySpec, iv, encrypted), "utf8");
    }

    /**
     * Identical to oldGetFromLoginToken except that the device id is read through _context, so
     * init must have set _context.
     */
    private String newGetFromLoginToken(String loginInfo) throws UnsupportedEncodingException, GeneralSecurityException {
        String key = Utils.MD5(Utils.getDeviceId(_context));
        byte[] iv = new byte[]{(byte) 0xc8, (byte) 0xdd, (byte) 0xa2,
                0x07, 0x22, (byte) 0x87, 0x16, (byte) 0xbe, 0x63,
                (byte) 0xb3, (byte) 0xba, (byte) 0xa7, 0x28,
                (byte) 0xdc, 0x52, (byte) 0xff};
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("utf8"), "AES");
        Log.i("tag", "password: <hidden>");
        byte[] encrypted = Base64.decode(loginInfo.getBytes(), Base64.DEFAULT);
        return new String(AESCrypt.decrypt(secretKeySpec, iv, encrypted), "utf8");
    }

    /**
     * 判断登录信息
     */
    //region 判断登录
    public boolean isGuest() {
        boolean guest = false;
        if (MtConfig.isInit) {
            try {
                guest = MtConfig.mtUserInfo.getLt().equals("5") && !MtConfig.mtUserInfo.getLk().equals("");
                log.i("guest: " + guest);
            } catch (Exception e) {
                e.printStackTrace();
                guest = true;
            }
        }

        return guest;
    }

    public boolean getIsGuluguluInstall() {
        return authorizationLogin.isGuluguluInstalled();
    }

    /**
     * The password is stored exactly as given, and the account is also added to SPUtil's saved
     * account list.
     */
    public void saveLoginAccount(Context context, String encodePwd, String acc) {
        MtConfig.mtUserInfo.setPwd(encodePwd);
        MtConfig.mtUserInfo.setAcc(acc);
        SPUtil.getInstance().addAccount(context, acc);
    }

    /**
     * An intent whose scheme equals MtConfig.mtAppId carries the authorization result. The
     * receiving activity is finished, its data is cleared so it cannot be handled twice, and the
     * URI is forwarded to a new passport activity started from _context. Any other intent is
     * reported as a cancelled login.
     */
    public void authorizationLogin(Activity activity) {
        Intent intent = activity.getIntent();
        Log.i("MTPSDK_AUTH", "authLogin, scheme: " + intent.getScheme());
        if (intent.getScheme() != null && intent.getScheme().equals(MtConfig.mtAppId)) {
            activity.finish();
            Uri uri = intent.getData();
            intent.setData(null);
            Intent passportIntent = new Intent(_context, MTPPassportRootAty.class);
            passportIntent.setData(uri);
            Log.i("MTPSDK_AUTH", "authLogin, url: " + uri.toString());
            _context.startActivity(passportIntent);
        } else {
            log.i("登录取消");
            MtConfig.isLogin = false;
            MtConfig.isLogining = false;
            _callback.onLogin(MTSDKCallback.LOGIN_CANCEL, "");
        }
    }
    //endregion

    /**
     * 退出登录或切换账户
     */
    //region 退出登录或切换账户
    public void logout(int fromUserClick) {
        logout(false);
        if (_callback != null && fromUserClick == 0) {
            log.i("logout callback");
            _callback.onLogout();
        }
    }

    /**
     * Clears the saved login, hides the floating button and forgets its saved position. Passing
     * true starts an automatic login straight after.
     */
    private void logout(boolean hasautoLogin) {
        clearLoginInfo();

        hideFloatButton();
        clearFloatInfo();

        // 需要时立即进行重登
        if (hasautoLogin)
            tryAutoLogin();
    }

    /**
     * Resets the login flags and the account fields in MTUserInfo; rid, ik, uid, bk, phone and
     * mail are left as they are. Since lt and lk were just emptied, isGuest returns false below
     * unless reading them throws.
     */
    private void clearLoginInfo() {
        log.i("清理登录数据");
        MtConfig.isLogin = false;
        MtConfig.isLogining = false;
        _isAuthenticated = false;
        isRetrieve = false;
        isAuthLogin = false;
        MtConfig.guluUserInfo.Clear();

        MtConfig.mtUserInfo.setAcc("");
        MtConfig.mtUserInfo.setPwd("");
        MtConfig.mtUserInfo.setLt("");
        MtConfig.mtUserInfo.setLk("");
        MtConfig.mtUserInfo.setLoginToken("");
        MtConfig.mtUserInfo.setNickname("");
        MtConfig.realName = null;

        if (!this.isGuest()) {
            log.i("logout clean G.");
        }
    }
    //endregion

    /*******************
     * MT G Library
     ************************/
    public void gAuth(final Context context, final Func0 funcSuc, final Func0 funcFail) {
        if (!MtConfig.isShowG) {
            return;
        }

        if (TextUtils.isEmpty(MtConfig.mtAppId) || TextUtils.isEmpty(MtConfig.mtUserInfo.getLk())) {
            log.d("appId or lk is empty");
            return;
        }

        if (!_isAuthenticated) {
            log.i("GQLibrary.auth start.");
            HashMap<String, String> params = new HashMap<>();
            params.put("lk", MtConfig.mtUserInfo.getLk());
            try {
                HttpUtil.doPost(context, HttpContants.getAuth(MtConfig.mtAppId), params, new HttpResponseHandler() {
                    @Override
                    public void onResponse(String url, int httpCode, String response) throws JSONException {
                        log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + response);
                        if (httpCode == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONObject userdata = jsonObject.getJSONObject("data");
                                MtConfig.sendGquanData = userdata.toString();
                                MtConfig.GquanAccessToken = userdata.getString("accessToken");
                                JSONObject appData = userdata.getJSONObject("app");
                                Long forumId = 0L;
                                try {
                                    forumId = appData.getLong("forumId");
                                } catch (Exception e) {
                                    forumId = 68L;
                                }
                                // A positive forumId marks the session authenticated. funcSuc then
                                // runs if given; otherwise the entry opens directly through
                                // getGRing.
                                if (forumId > 0) {
                                    MtConfig.forumId = forumId;
                                    _isAuthenticated = true;
                                    if (funcSuc != null) {
                                        funcSuc.call();
                                    } else {
                                        try {
                                            getGRing(context, forumId);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            funcFail.call();
                                        }
                                    }
                                } else {
                                    if (funcFail != null) {
                                        funcFail.call();
                                    }
                                    showDialog(context, defForumNotExistErrText, defDialogButtonText, true, null);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                showDialog(context, defForumNotExistErrText, defDialogButtonText, true, null);
                            }
                        } else if (httpCode == 422) {
                            if (funcFail != null) {
                                funcFail.call();
                            }
                        } else {
                            log.i("G auth failure.");
                            if (funcFail != null)
                                funcFail.call();
                            showNetworkErrDialog(context);
                        }
                    }
                });
            } catch (Throwable e) {
                if (funcFail != null)
                    funcFail.call();
                log.e(e);
            }
        }
    }

    public boolean gAuthenticated() {
        return _isAuthenticated;
    }

    /**
     * Not yet authenticated: only gAuth runs, with funcSuc and funcFail, and funcEnd is ignored.
     * Authenticated without a nickname: funcEnd runs and the nickname screen opens. Otherwise
     * funcSuc runs, or getGRing when funcSuc is null.
     */
    public void jump2GRing(final Context context, final Func0 funcEnd, final Func0 funcSuc, final Func0 funcFail, boolean needClose) throws Exception {
        if (!MtConfig.isShowG) {
            return;
        }

        if (!gAuthenticated()) {
            gAuth(context, funcSuc, funcFail);
        } else {
            if (TextUtils.isEmpty(MtConfig.guluUserInfo.getNickName(_context))) {
                if (funcEnd != null)
                    funcEnd.call();
                setNickName(context, needClose);
            } else {
                log.i("jump2GRing::auth check start.");
                if (funcSuc != null) {
                    funcSuc.call();
                } else {
                    getGRing(context, MtConfig.forumId);
                }
            }
        }
    }

    //G入口
    public void getGRing(Context context, long forumId) throws Exception {
        if (!MtConfig.isShowG) {
            return;
        }

        log.i("getGRinggetGRinggetGRinggetGRing:" + forumId);
        GquanLoader.getInstance().openGquan((Activity) _context);
    }

    /**
     * needClose selects INTENT_ACTION_NICKNAME_RET instead of INTENT_ACTION_NICKNAME; the
     * user-center activity reads that action.
     */
    private void setNickName(Context context, boolean needClose) {
        log.i("role: " + MtConfig.guluUserInfo.getRole());
        Intent intent = new Intent(context, MTPUsercenterRootAty.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setAction(needClose ? Defines.INTENT_ACTION_NICKNAME_RET : Defines.INTENT_ACTION_NICKNAME);
        context.startActivity(intent);
    }

    /**
     * Only one MTPDialog is kept: any open one is dismissed first. A null context falls back to
     * the init Activity. funcYes runs after the dialog closes, and its exceptions are logged
     * instead of propagating.
     */
    public void showDialog(final Context context, String content, String butText, final boolean touchOutside, Runnable funcYes) {
        if (mtpDialog != null) {
            mtpDialog.dismiss();
            mtpDialog = null;
        }

        mtpDialog = new MTPDialog(context == null ? _context : context, content, butText, touchOutside);
        mtpDialog.show();
        mtpDialog.setClickListener(new MTPDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                mtpDialog.dismiss();
                try {
                    if (funcYes != null)
                        funcYes.run();
                } catch (Exception ex) {
                    log.e(ex);
                }
            }
        });
    }

    /**
     * The MTPDialog currently shown by showDialog, or null when none has been shown since the last
     * replacement.
     */
    MTPDialog mtpDialog = null;

    public void showNetworkErrDialog(final Context context) {
        showDialog(context, defDialogNetworkErrText, defDialogButtonText, false, null);
    }

    /**
     * Nothing is shown for an empty string or the literal "null". Each "|" becomes a line break,
     * so "a|b" is displayed on two lines.
     */
    public void showAnnouncement(Context context, String announcement) {
        if (TextUtils.isEmpty(announcement) || announcement.equals("null")) {
            return;
        } else {
            if (announcement.contains("|")) {
                announcement = announcement.replace("|", "\n");
            }
            final MTPAnnouncementDialog mtpAnnouncementDialog = new MTPAnnouncementDialog(context, announcement, false);
            mtpAnnouncementDialog.show();
            mtpAnnouncementDialog.setClickListener(new MTPAnnouncementDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    mtpAnnouncementDialog.dismiss();
                }
            });
        }
    }

    /**
     * Removes the GUID that Utils keeps for the current channel; the guest branch of getLogin
     * reads it with the same channel.
     */
    public void clearGUID() {
        Utils.clearGuid(_context, MtConfig.mtAppChannel);
    }

    //region 录屏文件目录
    public String getRootDir() {
        return Environment.getExternalStorageDirectory() + "/Download/MTSDK/";
    }

    public String getScreenShotFile() {
        return Environment.getExternalStorageDirectory() + "/Download/MTSDK/screenshot.jpg";
    }

    /**
     * Showing needs _context to be an Activity for the dialog to be created, and reuses any
     * existing dialog. Hiding dismisses it and drops the reference.
     */
    public void getProcessingDialog(boolean isShow) {
        if (isShow) {
            if (_loadingDialog == null) {
                _loadingDialog = Hug.createLoadingDialog((Activity) _context);
            }
            _loadingDialog.show();
        } else {
            if (_loadingDialog != null) {
                _loadingDialog.dismiss();
                _loadingDialog = null;
            }
        }
    }

    //endregion

    /**
     * 游戏设置是游戏浮标
     *
     * @param visible true显示
     */
    //region 游戏设置 游戏浮标
    public void setFloatButton(boolean visible) {
        if (log == null) {
            return;
        }
        log.i("float button. setFloatButton:" + visible);
        if (!MtConfig.isInit || TextUtils.isEmpty(MtConfig.mtUserInfo.getLk())) {
            log.i("float button. setFloatButton return.");
            return;
        }

        if (visible && MtConfig.isShowFloat) {
            log.i("float button. setFloatButton show.");
            showFloatButton();
        } else {
            log.i("float button. setFloatButton hide.");
            hideFloatButton();
        }
    }

    /**
     * Passes the current Activity to the floating window; it does nothing before initComponent has
     * created the window.
     */
    public void refreshFloatButtonContext(Activity activity) {
        Log.i("tag", "refreshFloatButtonContext:" + activity);
        if (_floatButton != null)
            _floatButton.refreshActivity(activity);
    }

    /**
     * Shows the button only when the app's process is in the foreground and a login is finished.
     * Exceptions, including a window not yet created, are only printed.
     */
    private void showFloatButton() {
        try {
            if (isTopActivity(_context.getPackageName()) && MtConfig.isLogin && !MtConfig.isLogining) {
                _floatButton.showFloating();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions are printed and ignored, which covers logout before init has created the window.
     */
    private void hideFloatButton() {
        try {
            _floatButton.hideFloating();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearFloatInfo() {
        if (_floatButton != null)
            _floatButton.clearFloatLocation();
    }

    /**
     * Uses the same guard as setFloatButton, without the log check: nothing happens before init or
     * while lk is empty.
     */
    public void setCameraButton(boolean visible) {
        if (!MtConfig.isInit || TextUtils.isEmpty(MtConfig.mtUserInfo.getLk()))
            return;

        if (visible)
            showCameraButton();
        else
            hideCameraButton();
    }

    private void showCameraButton() {
    }

    private void hideCameraButton() {
    }

    public void finishScreenShot() {
    }

    /**
     * Returns true when a running process named packageName has IMPORTANCE_FOREGROUND; an empty
     * process list gives false.
     */
    private boolean isTopActivity(String packageName) {
        boolean isTop = false;
        ActivityManager activityManager = (ActivityManager) _context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();
        if (appProcessInfoList.size() == 0) {
            return isTop;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcessInfoList) {
            log.i("isActivityShow1:" + Integer.toString(appProcess.importance));
            log.i("isActivityShow2:" + appProcess.processName);
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                isTop = true;
                break;
            }
        }
        return isTop;
    }

    /**
     * Reports false when the window was never created or the query throws.
     */
    public boolean getIsFloatingShowing() {
        boolean showing = false;
        try {
            showing = _floatButton.getIsFloatingShowing();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return showing;
    }

    /**
     * Drops every reference and resets the MtConfig fields to their defaults. mtAppChannel becomes
     * "" instead of null, forumId becomes -1 and isShowUserCenterPay becomes true. Clearing
     * _mtCore makes instance() build a new object, which needs init again before any login or
     * button call.
     */
    public void onDestroyMtsdk() {
        try {
            _context = null;
            _loadingDialog = null;
            _isAuthenticated = false;
            _callback = null;
            log = null;
            authorizationLogin = null;
            try {
                _floatButton.destroyFloating();
            } catch (Exception ex) {
            }
            _floatButton = null;
            _cameraButton = null;
            defDialogButtonText = null;
            defDialogNetworkErrText = null;
            defLoginErr0Text = null;
            defLoginErr1Text = null;
            defForumNotExistErrText = null;
            isRetrieve = false;
            isAuthLogin = false;
            _mtCore = null;
            MtConfig.mtUserInfo = null;
            MtConfig.guluUserInfo = null;
            MtConfig.mtAppId = null;
            MtConfig.mtAppChannel = "";
            MtConfig.mtAppKey = null;
            MtConfig.gameVersion = null;
            MtConfig.forumId = -1;
            MtConfig.isInit = false;
            MtConfig.isLogin = false;
            MtConfig.isLogining = false;
            MtConfig.isPaying = false;
            MtConfig.isShowFloat = false;
            MtConfig.isShowG = false;
            MtConfig.isShowCamera = false;
            MtConfig.isShowUserCenterPay = true;
            MtConfig.installedGuluApp = false;
            MtConfig.wxAppId = null;
            MtConfig.wxPayAppKey = null;
            MtConfig.wxPayPartnerId = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the context given to init, or null before init and after onDestroyMtsdk.
     */
    public Context getGameActivity() {
        return _context;
    }
}
