/*
 * Collects and confirms a new password for a phone account, then either registers that account or
 * resets its password on the server, depending on the arguments it was opened with. Arguments
 * (account, code, bind, action) are read in initData after initView has looked up the views they
 * change. A click on the confirm button validates both fields and picks reg or resetPassword.
 * Registration replies come back to onResponse, which either hands the account to the parent
 * MTPRegisterFragment for binding or logs in directly; reset replies go to an inline handler that
 * leads to the login screen.
 */
package com.peltevan.mtsdk.passport.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.SignMaker;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.core.interfaces.functions.Func1;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.MTClickListener;
import com.peltevan.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPPhoneRegSetPasswordFragment extends BaseFragment implements HttpResponseHandler {

    /**
     * These four fields are static, so every instance of this fragment shares them;
     * onFragmentCreate blanks them and initData refills them from the arguments, so a newer
     * instance overwrites an older one's values.
     */
    private static String account;
    private static String password;
    /**
     * Verification code from the previous step, sent unchanged in both the registration and the
     * reset request.
     */
    private static String code;
    private static boolean bind;
    /**
     * Set only when the arguments carry action "reset_password"; it switches the confirm button
     * from registration to resetPassword.
     */
    private boolean resetPassword;
    private MTPLog log = MTPLog.getInstance();
    // View
    private View topBanner;
    private EditText etPwd;
    private EditText etPwdReType;
    private Button butReg;
    private TextView tvError;
    private LinearLayout errorHolder;
    // Dialog
    private Dialog loadingDialog;
    /**
     * Parent fragment that hosts this one; after a successful registration it is asked whether to
     * bind, and it runs the bind request.
     */
    private MTPRegisterFragment tabRoot;

    /**
     * Wired in initView to the shared back control; root is cast to MTPPassportRootAty, so this
     * fragment only works inside that activity.
     */
    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            ((MTPPassportRootAty)root).goBack();
        }
    };
    /**
     * Records on the root activity that the user closed it, then finishes the activity.
     */
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            ((MTPPassportRootAty) root).setUserClose(true);
            root.finish();
        }
    };

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        log.d("onCreate");
        // Null when this fragment is not added as a child fragment; a parent of another type makes
        // the cast fail.
        tabRoot = (MTPRegisterFragment)getParentFragment();
        // The activity's shared loading dialog, shown by reg and resetPassword and hidden again
        // when their replies arrive.
        loadingDialog = ((MTPPassportRootAty)root).getHugDialogObj();
        // Blanked here so that values left in the static fields by an earlier instance don't carry
        // over when no arguments are given.
        account = "";
        password = "";
        code = "";
        bind = false;
        resetPassword = false;
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log.d("onCreateView");
        View view = inflater.inflate(ResUtil.getLayout("mtp_passport_fragment_reg_phone_set_pwd"), container, false);
        // Order matters: initData changes butReg's text and topBanner's visibility, so initView
        // must look those views up first.
        initView(view);
        initData();
        initEvent();
        return view;
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentResume() {
        // nothing
    }

    @Override
    protected void onFragmentClick(View view) {
        // The checks run in order and only the first failing one is shown: empty password, empty
        // retype, length, then mismatch.
        if (view.getId() == ResUtil.getId("but_reg")) {
            String pwd = etPwd.getText().toString().trim();
            String retype = etPwdReType.getText().toString().trim();
            if (TextUtils.isEmpty(pwd)) {
                ((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_pwd_new_uninput_err_sign")));
            }else if(TextUtils.isEmpty(retype)){
                ((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_pwd_new_double_uninput_err_sign")));
            }else if (pwd.length() > 0 && pwd.length() < 6 || pwd.length() > 20) {
                ((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_pwd_role_err_sign")));
            }else if(!pwd.equals(retype)){
                ((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_pwd_double_not_same_err_sign")));
            }
            else{
                if(Utils.isNumeric(pwd))
                    ((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_pwd_role_cant_all_num")));
                // Both entries must pass the activity's validPasswordInput; only then is the plain
                // password stored in the static field, where onResponse later reads it for login
                // or binding.
                if (((MTPPassportRootAty)root).validPasswordInput(errorHolder, tvError, pwd)
                        && ((MTPPassportRootAty)root).validPasswordInput(errorHolder, tvError, retype)) {
                    password = pwd;
                    // The action argument decides the request: a reset when opened with
                    // "reset_password", otherwise a new registration for the account from the
                    // arguments.
                    if(resetPassword){
                        resetPassword(pwd);
                    }else
                        reg(account, pwd);
                }
            }
        }
    }

    private void initView(View view) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);

        // 获取到标题栏容器
        RelativeLayout titleLayout = view.findViewById(ResUtil.getId(MTPPassportRootAty.boxTitleCenterAreaContainerResName));
        // Puts the title view built by the activity into the inflated layout's title bar
        // container.
        titleLayout.addView(((MTPPassportRootAty)root).setBoxTitle("mtp_content_title_set_password", view.getContext()));

        etPwd = view.findViewById(ResUtil.getId("et_pwd"));
        etPwdReType = view.findViewById(ResUtil.getId("et_pwd_retype"));
        butReg = view.findViewById(ResUtil.getId("but_reg"));
        tvError = view.findViewById(ResUtil.getId("tv_error_tips"));
        errorHolder = view.findViewById(ResUtil.getId("ll_error_holder"));
        topBanner = view.findViewById(ResUtil.getId("inc_top_banner"));
        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
    }

    @Override
    protected void initData() {
        // getArguments is null when the fragment was created without arguments; the blank values
        // from onFragmentCreate then stay, and topBanner keeps its layout default.
        Bundle receiveArgs = getArguments();
        if(receiveArgs != null){
            account = receiveArgs.getString("account");
            code = receiveArgs.getString("code");
            String action = "";
            if(receiveArgs.containsKey("action"))
                action = receiveArgs.getString("action");
            log.i("PhoneRegStep2::account->" + account + ", code->" + code + ", action->" + action);
            // getBoolean yields false when the key is absent, so bind mode stays off.
            bind = receiveArgs.getBoolean("bind");
            if("reset_password".equals(action)){
                resetPassword = true;
                butReg.setText(getString(ResUtil.getString("mtp_passport_find_pwd_but_confirm_text")));
                topBanner.setVisibility(View.VISIBLE);
            }else{
                topBanner.setVisibility(View.GONE);
            }
        }
        // Checked after the action branch, so when both apply the bind label replaces the reset
        // label.
        if(bind){
            butReg.setText(getString(ResUtil.getString("mtp_register_phone_reg_bind_but_reg_text")));
        }
    }

    @Override
    protected void initEvent() {
        // The fragment itself is the listener; onFragmentClick matches the button by its id.
        butReg.setOnClickListener(this);
        etPwd.addTextChangedListener(((MTPPassportRootAty)root).textWatcherRule);
        etPwdReType.addTextChangedListener(((MTPPassportRootAty)root).textWatcherRule);
    }

    @Override
    public void onResponse(String url, int httpCode, String response) throws JSONException {
        log.i("network::response,url: " + HttpContants.getUrl(HttpContants.PHONE_REG) + ",httpCode:" + httpCode + ",response:" + response);
        if (httpCode == 200) {
            log.d("phone_reg->response: " + response);
            // A body that is not JSON, or that lacks code, throws JSONException out of this
            // method.
            JSONObject json = new JSONObject(response);
            if (json.getInt("code") != 0) {
                loadingDialog.hide();
                ((MTPPassportRootAty)root).showError(errorHolder, tvError, json.getString("msg"));
                return;
            }
            errorHolder.setVisibility(View.INVISIBLE);
            // In bind mode the new account is bound through the parent, which shows its own
            // dialog. Otherwise the app logs in at once with the MD5 of the password just
            // registered.
            if(tabRoot.getBindStatus()){
                tabRoot.bind(account, password, errorHolder, tvError);
            }else{
                // Same MD5 form that reg sent as pwd.
                final String encodePwd = Utils.MD5(password);
                MtCore.instance().innerLogin(account, encodePwd, ((MTPPassportRootAty)root).getContext(), new Func1<String, Void>() {
                    @Override
                    public Void call(String mtToken) {
                        loadingDialog.hide();
                        // The hashed password, not the plain one, is stored with the account.
                        MtCore.instance().saveLoginAccount(((MTPPassportRootAty)root).getContext(), encodePwd, account);
                        return null;
                    }
                }, new Func1<String, Void>() {
                    @Override
                    public Void call(String msg) {
                        // On login failure only the dialog is hidden; the failure message is not
                        // shown.
                        loadingDialog.hide();
                        return null;
                    }
                });
            }
        }else {
            loadingDialog.hide();
            log.d("network::connect failure.");
            ((MTPPassportRootAty)root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
        }
    }

    /**
     * Builds the registration payload with the password hashed by MD5, signs it into a GET url
     * through SignMaker and sends it with this fragment as the handler, so the reply lands in
     * onResponse.
     */
    private void reg(String phoneNum, String pwd){
        // 注册link
        String regUrl = HttpContants.getUrl(HttpContants.PHONE_REG);
        log.d("onClick::phone_reg->url: " + regUrl);

        loadingDialog.show();

        JSONObject data = new JSONObject();
        try {
            data.put("rid", ((MTPPassportRootAty)root).getUserInfo().getRid());
            data.put("acc", phoneNum);
            data.put("pwd", Utils.MD5(pwd));
            data.put("pid", ((MTPPassportRootAty)root).getPid());
            data.put("info", Utils.getDeviceId(root));
            data.put("channel", ((MTPPassportRootAty)root).getChannel());
            data.put("from_site", MtConfig.fromSite);
            data.put("code", code);
        } catch (JSONException e) {
            // A JSON error is only logged; the request is still sent with whatever fields were put
            // before the error.
            log.d(e);
        }

        String url = SignMaker.getSignUrl(data, regUrl, 1);
        log.i("network::send " + regUrl);

        // Send register request
        HttpUtil.get(url, this);
    }

    /**
     * Sends a smaller payload than reg (rid, acc, hashed pwd, code) to the reset endpoint and
     * handles the reply inline rather than in onResponse.
     */
    private void resetPassword(String pwd){
        // 重置密码
        String regUrl = HttpContants.getUrl(HttpContants.RESET_PWD);
        log.d("onClick::phone_reg->url: " + regUrl);

        loadingDialog.show();

        JSONObject data = new JSONObject();
        try {
            data.put("rid", ((MTPPassportRootAty)root).getUserInfo().getRid());
            data.put("acc", account);
            data.put("pwd", Utils.MD5(pwd));
            data.put("code", code);
        } catch (JSONException e) {
            log.d(e);
        }

        String url = SignMaker.getSignUrl(data, regUrl, 1);
        log.i("network::send " + regUrl);

        // Send reset password request
        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("network::response,url: " + regUrl + ",httpCode:" + httpCode + ",response:" + response);
                if (httpCode == 200) {
                    log.d("login->response: " + response);
                    JSONObject json = new JSONObject(response);
                    // A nonzero code hides the dialog and returns early, so the hide at the end
                    // runs only on the success and network-failure paths.
                    if (json.getInt("code") != 0) {
                        loadingDialog.hide();
                        ((MTPPassportRootAty)root).showError(errorHolder, tvError, json.getString("msg"));
                        return;
                    }
                    // On success the error row is hidden and a confirmation dialog appears; its
                    // confirm button leads to the login fragment.
                    errorHolder.setVisibility(View.INVISIBLE);
                    ((MTPPassportRootAty)root).showMTDialog(
                            getString(ResUtil.getString("tips_common_title")),
                            getString(ResUtil.getString("tips_content_reset_password_success")),
                            getString(ResUtil.getString("tips_common_confirm_sure_but_text")),
                            new Runnable() {
                                @Override
                                public void run() {
                                    // 跳转到登录界面
                                    ((MTPPassportRootAty)root).jumpLoginFragment();
                                }
                            });
                }else {
                    log.d("network::connect failure.");
                    ((MTPPassportRootAty)root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                }
                // Hides the loading dialog after both success and network failure.
                loadingDialog.hide();
            }
        });
    }
}
