/*
 * Runs phone-number registration: the user enters a phone number and asks for an SMS code, then
 * submits the code and a password. The send button calls sendCode, whose reply comes back to this
 * fragment's own onResponse. On success, onResponse starts a one-second countdown that keeps the
 * button disabled for about a minute. The next button checks every input in onFragmentClick and
 * then chains three requests: checkCode verifies the SMS code, its success calls reg, and reg's
 * success either asks the parent MTPRegisterFragment to bind or logs the new account in through
 * MtCore. All steps share the borrowed loading dialog, the error holder and the host activity.
 */
package com.peltevan.mtsdk.passport.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.SignMaker;
import com.peltevan.mtsdk.common.config.Defines;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.core.interfaces.functions.Func1;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.utils.HandleException;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.Utils;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own HttpResponseHandler only for the send-code request; the check and register
 * requests pass anonymous handlers, so their replies never reach the onResponse below.
 */
public class MTPPhoneRegFragment extends BaseFragment implements HttpResponseHandler {
    private MTPLog log = MTPLog.getInstance();

    /**
     * Borrowed from the host activity in onFragmentCreate; each request shows it first and each
     * outcome hides it, except the success paths of reg that hand it to bind or to the login
     * callbacks.
     */
    private Dialog loadingDialog;

    private EditText etPhoneNum;
    private EditText etValidCode;
    private EditText etPwd;
    private EditText etPwdReType;
    private Button butSendCode;
    private Button butNext;
    private LinearLayout errorHolder;
    private TextView tvError;
    /**
     * Set to false in onFragmentCreate and not changed anywhere shown, so onFragmentClick does not
     * compare the retype field with the password.
     */
    private boolean needRetype;
    /**
     * Created in onFragmentCreate, so it posts to the looper of the thread running the fragment
     * lifecycle; it carries only the countdown ticks.
     */
    private Handler handler;
    /**
     * account and password are copied from the inputs only after every check in onFragmentClick
     * passes; reg's success handler reads these fields for binding or login.
     */
    private String account;
    private String password;
    /**
     * The parent fragment, asked in reg's success path whether the new account should be bound or
     * logged in.
     */
    private MTPRegisterFragment tabRoot;
    /**
     * Compiled anew before each match and overwritten by both the phone check and the code check,
     * so it holds whichever pattern ran last.
     */
    private Pattern pattern;

    /**
     * 眼睛镜 显示/隐藏密码栏位
     * 此栏位控制是否显示密码内容
     */
    private RelativeLayout rlShow;
    private ImageView ivShow;
    private TextView tvProtocol;
    private CheckBox cbProtocol;
    /**
     * Starts false to match the masked field, and each eye tap in onFragmentClick flips it.
     */
    private boolean showPassword = false;

    /**
     * Seconds left in the SMS countdown: 60 at rest, decremented by countDownRunnable and reset to
     * 60 once it drops below zero.
     */
    private int recLen;


    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        log.d("onCreate");

        // Both casts throw ClassCastException unless the parent fragment is an MTPRegisterFragment
        // and the host activity is an MTPPassportRootAty.
        tabRoot = (MTPRegisterFragment) getParentFragment();
        loadingDialog = ((MTPPassportRootAty) root).getHugDialogObj();
        needRetype = false;
        handler = new Handler();
        recLen = 60;
    }

// --> Init Methods [Begin]---

    private Runnable countDownRunnable = new Runnable() {
        // Each run ticks once and reposts itself a second later. Trace: the first run comes one
        // second after a successful send and takes recLen from 60 to 59, showing the countdown
        // text followed by "59s". After the tick that shows 0s, the next run makes it -1, resets
        // it to 60, restores the button text and enables the button without reposting, so the
        // button stays disabled for roughly 61 seconds.
        @Override
        public void run() {
            recLen--;
            if (recLen < 0) {
                recLen = 60;
                butSendCode.setText(getString(ResUtil.getString("mtp_register_phone_reg_but_send_code_text")));
                butSendCode.setEnabled(true);
            } else {
                log.d("RecLen:" + recLen);
                butSendCode.setText(getString(ResUtil.getString("mtp_user_center_form_send_code_count_down")) + recLen +
                        "s");
                butSendCode.setEnabled(false);
                loadingDialog.hide();
                handler.postDelayed(this, 1000);
            }
        }
    };

    //该方法用来填充View，如果该Fragment是通过XML静态定义的，则不需要重写该方法
    //如果是动态加入的Fragment，则需要重写该方法加载相应的布局
    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log.d("onCreateView");
        // Layouts, ids, strings and drawables are all looked up by name through ResUtil, so the
        // resources must exist under these exact names.
        View view = inflater.inflate(ResUtil.getLayout("mtp_passport_fragment_reg_phone"), container, false);
        // Views must be bound before initEvent attaches listeners to them, or those calls would
        // dereference null fields.
        initView(view);

        initData();
        initEvent();
        return view;
    }


    private void initView(View view) {
        // Replaces the layout params from inflation so the root view fills its container.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);


        rlShow = view.findViewById(ResUtil.getId("rl_eye_container"));
        ivShow = view.findViewById(ResUtil.getId("iv_show_password"));

        butSendCode = view.findViewById(ResUtil.getId("but_send_code"));
        butNext = view.findViewById(ResUtil.getId("but_next"));
        etPwd = view.findViewById(ResUtil.getId("et_pwd"));
        etPwdReType = view.findViewById(ResUtil.getId("et_pwd_retype"));
        etPhoneNum = view.findViewById(ResUtil.getId("et_phone_num"));
        etValidCode = view.findViewById(ResUtil.getId("et_valid_code"));
        tvError = view.findViewById(ResUtil.getId("tv_error_tips"));
        errorHolder = view.findViewById(ResUtil.getId("ll_error_holder"));
        tvProtocol = view.findViewById(ResUtil.getId("tv_user_protocol"));
        cbProtocol = view.findViewById(ResUtil.getId("cb_protocol"));
    }

    @Override
    protected void onFragmentResume() {
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initEvent() {
        // All four views share this fragment as listener; onFragmentClick tells them apart by view
        // id.
        butSendCode.setOnClickListener(this);
        butNext.setOnClickListener(this);
        rlShow.setOnClickListener(this);
        tvProtocol.setOnClickListener(this);

    }


    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

// <--- Init Methods [End]---

// ---> Input CallBack Methods [Begin]---

    /**
     * 该方法监听输入完成事件，并进行必要的校验
     */
    private void watchTextInput() {
        //手机号码输入监听
        etPhoneNum.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Checks react only to the keyboard's done action, and returning false leaves the
                // default editor-action handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String phoneNum = etPhoneNum.getText().toString().trim();
                    if (TextUtils.isEmpty(phoneNum)) {
                        ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_phone_errTxt_rule0")));
                    } else {
                        // Accepts a '1' followed by ten digits (eleven characters), with an
                        // optional leading '0'; for example, a '1' followed by only nine digits
                        // fails.
                        pattern = Pattern.compile("^0?(1)[0-9]{10}$");
                        if (!pattern.matcher(phoneNum).matches()) {
                            ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_phone_errTxt_rule0")));
                        }
                    }
                }
                return false;
            }
        });

        //密码输入监听
        etPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String pwd = etPwd.getText().toString().trim();
                    // Rejects lengths below 6 or above 20 after trimming: five characters fail,
                    // while 6 and 20 pass.
                    if (pwd.length() < 6 | pwd.length() > 20) {
                        ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_user_reg_et_pwd_wrong")));
                    }
                }
                return false;
            }
        });
    }


// <--- Input CallBack Methods [End]---

// ---> C/S Network CallBack [Begin]---


    /**
     * 异步返回的内容统一在此处理
     */
    @Override
    public void onResponse(String url, int httpCode, String response) throws JSONException {
        // Code 0 starts the countdown and returns early. Every other outcome falls through to
        // re-enable the send button and hide the dialog so the user can retry, including an error
        // code, a non-200 status, or an exception while parsing.
        try {
            if (httpCode == 200) {
                JSONObject json = new JSONObject(response);
                int code = json.getInt("code");
                switch (code) {
                    case 0://获取短信成功，开始倒计时
                        errorHolder.setVisibility(View.INVISIBLE);
                        loadingDialog.hide();

                        // Posting through runOnUiThread means postDelayed is called on the UI
                        // thread whichever thread delivers the reply; the first tick arrives one
                        // second later.
                        root.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.postDelayed(countDownRunnable, 1000);
                            }
                        });


                        // the button stays disabled until the countdown ends
                        return;
                    // Codes -1, -2, -6 and every other nonzero code are handled alike, by showing
                    // the server's msg field.
                    case -1:
                        ((MTPPassportRootAty) root).showError(errorHolder, tvError, json.getString("msg"));
                        break;
                    case -2:
                        ((MTPPassportRootAty) root).showError(errorHolder, tvError, json.getString("msg"));
                        break;
                    case -6:
                        ((MTPPassportRootAty) root).showError(errorHolder, tvError, json.getString("msg"));
                        break;
                    default:
                        ((MTPPassportRootAty) root).showError(errorHolder, tvError, json.getString("msg"));
                        break;
                }
            } else {  //请求失败
                ((MTPPassportRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
            }
        } catch (Exception e) {
            // Also reached when the body is not JSON or lacks the code or msg key.
            HandleException.showWrong(root, e.toString());
        }

        butSendCode.setEnabled(true);
        loadingDialog.hide();
    }

// <--- C/S Network CallBack [End]---

//---> Class Methods [Begin]---

    //发送验证码
    private void sendCode(String phone) {
        String sendSMSUrl = HttpContants.getUrl(HttpContants.PHONE_REG_SEND_SMS);
        log.d("onClick::phone_reg_send_sms->url: " + sendSMSUrl);
        // The dialog is shown and the button disabled before the request; onResponse undoes both
        // unless the server returns code 0.
        loadingDialog.show();

        //将按钮disable
        butSendCode.setEnabled(false);

        JSONObject data = new JSONObject();
        try {
            // Sends the rid from the host activity's user info plus the phone number. A
            // JSONException here is only logged, so the request still goes out with whatever keys
            // were added.
            data.put("rid", ((MTPPassportRootAty) root).getUserInfo().getRid());
            data.put("phone", phone);
        } catch (JSONException e) {
            log.d(e);
        }

        // SignMaker turns the payload and base url into the final GET url that HttpUtil requests.
        String url = SignMaker.getSignUrl(data, sendSMSUrl, 1);
        log.i("network::send " + url);
        HttpUtil.get(url, MTPPhoneRegFragment.this);
    }

    //检查验证码
    private void checkCode(final String phone, final String pwd, String validCode) {
        String checkSMSUrl = HttpContants.getUrl(HttpContants.PHONE_REG_CHECK_SMS);
        log.d("onClick::phone_reg_check_sms->url: " + checkSMSUrl);
        loadingDialog.show();

        JSONObject data = new JSONObject();
        try {
            data.put("rid", ((MTPPassportRootAty) root).getUserInfo().getRid());
            data.put("acc", phone);
            data.put("code", validCode);
        } catch (JSONException e) {
            log.d(e);
        }

        String url = SignMaker.getSignUrl(data, checkSMSUrl, 1);
        log.i("network::send " + url);
        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("network::response," + "url: " + url + "," + "httpCode:" + httpCode + "," + "response:" + response);
                try {
                    if (httpCode == 200) {
                        JSONObject json = new JSONObject(response);
                        int code = json.getInt("code");
                        switch (code) {
                            // The dialog is hidden and immediately shown again by reg, and the
                            // early return skips the hide below so reg's own handler decides when
                            // it closes.
                            case 0://短信验证通过，直接请求注册
                                errorHolder.setVisibility(View.INVISIBLE);
                                loadingDialog.hide();
                                reg(phone, pwd, validCode);
                                // reg shows the loading dialog, which stays up until its reply
                                return;

                            case -3:
                                ((MTPPassportRootAty) root).showError(errorHolder, tvError, json.getString("msg"));
                                break;

                            default:
                                ((MTPPassportRootAty) root).showError(errorHolder, tvError, json.getString("msg"));
                                break;
                        }
                    } else {
                        log.d("network::connect failure.");
                        ((MTPPassportRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                    }
                    // Reached by every path that does not return, so the dialog closes after an
                    // error code or a network failure; the catch closes it too.
                    loadingDialog.hide();
                } catch (Exception e) {
                    loadingDialog.hide();
                    HandleException.showWrong(root, e.toString());
                }
            }
        });
    }

    //向服务器请求注册
    private void reg(final String phoneNum, final String pwd, String code) {
        String regUrl = HttpContants.getUrl(HttpContants.PHONE_REG);
        log.d("onClick::phone_reg->url: " + regUrl);
        loadingDialog.show();

        JSONObject data = new JSONObject();
        try {
            data.put("rid", ((MTPPassportRootAty) root).getUserInfo().getRid());
            data.put("acc", phoneNum);
            // The password is sent as the Utils.MD5 hash of the trimmed input, together with the
            // host's pid and channel, the device id, MtConfig.fromSite and the SMS code.
            data.put("pwd", Utils.MD5(pwd));
            data.put("pid", ((MTPPassportRootAty) root).getPid());
            data.put("info", Utils.getDeviceId(root));
            data.put("channel", ((MTPPassportRootAty) root).getChannel());
            data.put("from_site", MtConfig.fromSite);
            data.put("code", code);
        } catch (JSONException e) {
            log.d(e);
        }

        String url = SignMaker.getSignUrl(data, regUrl, 1);
        // the signed url carries the password hash, so only the base url is logged
        log.i("network::send " + regUrl);
        // Unlike checkCode, this handler has no try/catch, so a JSONException from parsing the
        // body leaves onResponse through its throws clause.
        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("network::response," + "url: " + regUrl + "," + "httpCode:" + httpCode + "," + "response:" + response);

                if (httpCode == 200) {
                    log.d("phone_reg->response: " + response);
                    JSONObject json = new JSONObject(response);
                    // A nonzero code shows the server's msg and keeps the user on the form.
                    if (json.getInt("code") != 0) {
                        loadingDialog.hide();
                        ((MTPPassportRootAty) root).showError(errorHolder, tvError, json.getString("msg"));
                        return;
                    }
                    errorHolder.setVisibility(View.INVISIBLE);

                    // Reads the account and password fields rather than the parameters; they hold
                    // the same values because onFragmentClick assigns both just before calling
                    // checkCode.
                    if (tabRoot.getBindStatus()) {
                        // In bind mode the raw password and the error views go to the parent, and
                        // this branch does not hide the dialog itself.
                        tabRoot.bind(account, password, errorHolder, tvError);
                    } else {
                        // Login uses the same MD5 hash that was sent to register. The success
                        // callback hides the dialog and saves the account with that hash; the
                        // failure callback only hides the dialog.
                        final String encodePwd = Utils.MD5(password);
                        MtCore.instance().innerLogin(account, encodePwd, ((MTPPassportRootAty) root).getContext(), new Func1<String, Void>() {
                            @Override
                            public Void call(String s) {
                                loadingDialog.hide();
                                MtCore.instance().saveLoginAccount(((MTPPassportRootAty) root).getContext(), encodePwd, account);
                                return null;
                            }
                        }, new Func1<String, Void>() {
                            @Override
                            public Void call(String s) {
                                loadingDialog.hide();
                                return null;
                            }
                        });
                    }
                } else {
                    loadingDialog.hide();
                    log.d("network::connect failure.");
                    ((MTPPassportRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        log.i("...destroy");
        // Removes any pending tick so countDownRunnable does not touch the button after the
        // fragment is gone.
        handler.removeCallbacks(countDownRunnable);
        super.onDestroy();
    }

    /**
     * Dispatches by view id. The protocol link and the eye toggle are handled directly. Every
     * other click must first pass the phone check, then either sends a code or, for the next
     * button, validates the remaining fields in order: protocol checkbox, code present, code
     * format, password present, retype match, and password rules.
     */
    @Override
    protected void onFragmentClick(View view) {
        //用户使用协议跳转点击事件
        if (view.getId() == ResUtil.getId("tv_user_protocol")) {
            // Opens the user-center activity with the protocol action, started through the host
            // activity's context.
            Intent intent = new Intent(((MTPPassportRootAty) root).getContext(), MTPUsercenterRootAty.class);
            intent.setAction(Defines.INTENT_ACTION_PROTOCOL);
            ((MTPPassportRootAty) root).getContext().startActivity(intent);
        } else if (view.getId() == ResUtil.getId("rl_eye_container")) {
            //眼睛按钮点击事件
            showPassword = !showPassword;
            log.i("eye_click::showPassword->" + showPassword);

            /**
             * showPassword为true，则其值由false->true，需要将密码明文显示
             * 以及更改相应的图片信号
             * showPassword反之
             */
            if (showPassword) {
                ivShow.setImageResource(ResUtil.getDrawable("greeneye"));
                // HideReturnsTransformationMethod shows the text in plain form, and
                // PasswordTransformationMethod in the else branch masks it again.
                etPwd.setTransformationMethod(HideReturnsTransformationMethod
                        .getInstance());
            } else {
                ivShow.setImageResource(ResUtil.getDrawable("eye"));
                etPwd.setTransformationMethod(PasswordTransformationMethod
                        .getInstance());
            }
        } else {
        /* 验证手机号 */
            String phoneNum = etPhoneNum.getText().toString().trim();
            // Applies to both the send button and the next button, with message keys that differ
            // from the editor-action check above.
            if (TextUtils.isEmpty(phoneNum)) {
                ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_phone_uninput_err_sign")));
            } else {
                pattern = Pattern.compile("^0?(1)[0-9]{10}$");
                if (!pattern.matcher(phoneNum).matches()) {
                    ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_register_phone_wrong")));
                } else {
                    /*
                     * 如果是发送验证码按钮被点击
                     */
                    if (view.getId() == ResUtil.getId("but_send_code")) {
                        //将验证码发送给用户
                        sendCode(phoneNum);
                    } else if (view.getId() == ResUtil.getId("but_next")) {
                        //验证用户使用协议是否勾选
                        if (!cbProtocol.isChecked()) {
                            ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("tips_check_protocol")));
                            // Stops before reading the other fields, so an unchecked box is
                            // reported ahead of any code or password error.
                            return;
                        }
                        //验证码格式是否准确
                        String validCode = etValidCode.getText().toString().trim();
                        String pwd = etPwd.getText().toString().trim();
                        String pwdReType = etPwdReType.getText().toString().trim();

                        if (TextUtils.isEmpty(validCode)) {
                            ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_phone_reg_et_valid_code_empty")));
                        } else {
                            // Requires exactly six digits: "12345" and "12a456" fail, "123456"
                            // passes.
                            pattern = Pattern.compile("^\\d{6}$");
                            if (!pattern.matcher(validCode).matches()) {
                                ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_phone_errTxt_rule1")));
                            } else if (TextUtils.isEmpty(pwd)) {
                                ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_pwd_uninput_err_sign")));
                            } else {

                        /* 验证密码 */
                                if (!(needRetype && !pwd.equals(pwdReType))) {
                                    if (validPasswordInput(errorHolder, tvError, pwd)) {
                                        // The values are stored only after validPasswordInput
                                        // accepts the password, so the fields never hold input
                                        // that failed a check.
                                        account = phoneNum;
                                        password = pwd;
                                        checkCode(phoneNum, pwd, validCode);
                                    }
                                } else {
                                    ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_fragment_user_reg_errTxt_rule3")));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks length first, with the same 6 to 20 bounds as the editor check, then rejects a
     * password that Utils.isNumeric reports as all digits. For example, "abc12" fails on length
     * and "123456" fails as numeric. Only a password passing both checks hides the error container
     * and returns true.
     */
    public boolean validPasswordInput(LinearLayout container, TextView tvError, String password) {
        if (password.length() < 6 | password.length() > 20) {
            ((MTPPassportRootAty) root).showError(container, tvError, getString(ResUtil.getString("mpt_pwd_role_err_sign")));
            return false;
        } else if (Utils.isNumeric(password)) { //纯数字密码
            ((MTPPassportRootAty) root).showError(container, tvError, getString(ResUtil.getString("mtp_pwd_role_cant_all_num")));
            return false;
        }
        container.setVisibility(View.INVISIBLE);
        return true;
    }

//---> Class Methods [End]---
}
