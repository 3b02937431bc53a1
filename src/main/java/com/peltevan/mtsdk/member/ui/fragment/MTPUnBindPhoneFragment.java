/*
 * Lets a signed-in user remove the phone number bound to the account. It shows the account and the
 * bound phone, sends an SMS code to that phone, and submits the code to unbind it. The phone
 * number is read from the activity's user info in onFragmentCreate and kept in a static field.
 * initData, the click handler and both requests read that field. sendCode and submit each check
 * their input locally, lock their buttons and show the shared loading dialog, then unlock in the
 * response callback unless the server answers code 0. A successful send starts countDownRunnable,
 * which keeps the send button disabled for about a minute; onDestroy removes any pending tick.
 */
package com.peltevan.mtsdk.member.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.utils.HandleException;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.MTClickListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPUnBindPhoneFragment extends BaseFragment {
    /**
     * Static, so every instance of this fragment shares it; each onFragmentCreate overwrites it
     * with the current user's phone.
     */
    private static String phoneNum;
    private MTPLog log = MTPLog.getInstance();
    private Button btnSendCode, btnSubmit;
    private EditText etValidCode;
    private Dialog loadingDialog;
    /**
     * Seconds left on the resend countdown. The value 60 means no countdown is running, and
     * submit's response handler relies on that when it decides whether to re-enable the send
     * button.
     */
    private int recLen;
    /**
     * Created in onFragmentCreate with no looper argument, so it binds to the creating thread's
     * looper and the countdown ticks run there.
     */
    private Handler handler;
    /**
     * Error row under the form. It is filled through the activity's showError, and set to
     * INVISIBLE by passing local checks and readable responses, which keeps its space in the
     * layout.
     */
    private LinearLayout errorHolder;
    private TextView tvError;
    private TextView tvAccount, tvBindPhone;

    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Back acts only while the fragment is attached and resumed; a click that arrives
            // during a transition is dropped.
            if (null != root && mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    };
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Finishes the whole user-center activity under the same guard as back.
            if (null != root && mFragmentStatus == STATUS_ONRESUME) {
                root.finish();
            }
        }
    };
    private Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick decrements first. Starting from 60, the button shows 59s after the first
            // second, then 58s and so on down to 0s. The tick after 0s takes recLen to -1, which
            // ends the countdown.
            recLen--;
            if (recLen < 0) {//倒计时完毕后
                // Resetting to 60 marks that no countdown is running and prepares the next one.
                recLen = 60;//重置计时
                btnSendCode.setText(getString(ResUtil.getString("mtp_register_phone_reg_but_send_code_text")));
                btnSendCode.setEnabled(true);
            } else {//未完成倒计时
                log.d("RecLen:" + recLen);
                btnSendCode.setText(getString(ResUtil.getString("mtp_user_center_form_send_code_count_down")) + recLen + "s");
                btnSendCode.setEnabled(false);
                loadingDialog.hide();
                // The runnable reposts itself one second later. Only the recLen < 0 branch, or
                // onDestroy removing it, stops the chain.
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * 初始化视图
     */
    private void initView(View view) {
        // Makes the inflated root fill its RelativeLayout parent.
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        view.setLayoutParams(lps);

        ((RelativeLayout) view.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName)))
                .addView(((MTPUsercenterRootAty) root).setBoxTitle("mtp_content_title_user_center_unbind_security_phone", view.getContext()));

        errorHolder = view.findViewById(ResUtil.getId("ll_error_holder"));
        tvError = view.findViewById(ResUtil.getId("tv_error_tips"));

        tvAccount = view.findViewById(ResUtil.getId("tv_user_account"));
        tvBindPhone = view.findViewById(ResUtil.getId("tv_old_bind_phone"));
        etValidCode = view.findViewById(ResUtil.getId("et_valid_code"));
        btnSendCode = view.findViewById(ResUtil.getId("but_send_code"));
        btnSubmit = view.findViewById(ResUtil.getId("but_submit"));

        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
    }

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        try {
            log.d("onCreate");
            // handler and recLen must be set here, before any click can start a countdown.
            loadingDialog = ((MTPUsercenterRootAty) root).getHugDialogObj();
            handler = new Handler();
            recLen = 60;

            // Read once at creation; later calls to initData show this cached value rather than
            // re-reading the user info.
            phoneNum = ((MTPUsercenterRootAty) root).getUserInfo().getPhone();
            log.i("phoneNum->" + phoneNum);
        } catch (Exception e) {
            e.printStackTrace();

            // With no activity there is nowhere to report the error, so the failure is rethrown.
            if (null == root) {
                throw new RuntimeException();
            }

            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();
        }
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;
        try {
            log.d("onCreateView");
            view = inflater.inflate(
                    ResUtil.getLayout("mtp_usercenter_fragment_unbind_phone"), container, false);
            // Touches are forwarded to the activity, and returning false leaves them unconsumed by
            // this view.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    root.onTouchEvent(event);
                    return false;
                }
            });
            // initData and initEvent depend on the widgets that initView looks up, so they must
            // run after it.
            initView(view);
            initData();
            initEvent();
        } catch (Exception e) {
            e.printStackTrace();

            if (null == root) {
                throw new RuntimeException();
            }

            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();
            view = null;
        }
        return view;
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentResume() {
        // Refreshes the account and phone text each time the page returns.
        initData();
    }

    @Override
    protected void onFragmentClick(View v) {
        if (v.getId() == ResUtil.getId("but_send_code")) {
            sendCode(phoneNum);
            // The code field is cleared on every send click, even when validPhone rejects the
            // number and no request goes out.
            etValidCode.setText("");
        } else if (v.getId() == ResUtil.getId("but_submit")) {
            // The code is trimmed first, so surrounding spaces do not count toward its six
            // characters.
            submit(phoneNum, etValidCode.getText().toString().trim());
        }
    }

    @Override
    protected void initData() {
        tvAccount.setText(((MTPUsercenterRootAty) root).getGuluUserInfo().getUsername());
        tvBindPhone.setText(((MTPUsercenterRootAty) root).formatPhoneNum(phoneNum));
    }

    @Override
    protected void initEvent() {
        etValidCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checks the code when the field loses focus, so a wrong length is flagged before
                // submit is pressed.
                if (!hasFocus) {
                    //验证验证码
                    validCode(((TextView) v).getText().toString());
                }
            }
        });
        btnSendCode.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    private boolean validPhone(String phone) {
        // Only the length and the leading character are checked. An 11-character string starting
        // with 1 passes, while 10 characters or a leading 2 fails; the characters are not checked
        // to be digits.
        if (11 == phone.length() && phone.startsWith("1")) {
            errorHolder.setVisibility(View.INVISIBLE);
        } else {
            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule1")));
            return false;
        }
        return true;
    }

    private boolean validCode(String code) {
        // Empty codes and codes of the wrong length get different messages. Exactly six characters
        // of any kind pass: 12345 fails and 123456 passes.
        if (TextUtils.isEmpty(code)) {
            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_phone_code_uninput_err_sign")));
            return false;
        } else if (code.length() != 6) {
            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_phone_code_input_err_sign")));
            return false;
        } else {
            errorHolder.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    private void sendCode(String phone) {
        //验证手机
        if (!validPhone(phone)) {
            return;
        }

        String regUrl = HttpContants.getUrl(HttpContants.UNBIND_PHONE_SMS);
        log.d("onClick::unbind_phone_send_code->url: " + regUrl);

        // Only the send button is locked here, so submit stays usable while the code request is in
        // flight.
        btnSendCode.setEnabled(false);//锁定发送验证码按钮
        loadingDialog.show();//显示加载提示

        JSONObject data = new JSONObject();
        try {
            // A failed put is only logged, and the request is still sent.
            data.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
            data.put("phone", phone);
        } catch (JSONException e) {
            log.d(e);
        }
        String url = SignMaker.getSignUrl(data, regUrl, 1);
        log.i("network::send " + url);
        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("network::response," + "url: " + url + "," + "httpCode:" + httpCode + "," + "response:" + response);
                try {
                    if (httpCode == 200) {
                        log.d("unbind_phone_send_code->response: " + response);
                        JSONObject rvJSON = new JSONObject(response);
                        // A readable 200 clears any earlier error before the result code decides
                        // whether a new one is shown.
                        errorHolder.setVisibility(View.INVISIBLE);
                        //根据错误码进行处理
                        int resultCode = rvJSON.getInt("code");
                        switch (resultCode) {
                            case -6:
                                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule5")));
                                break;
                            case -2:
                                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule4")));
                                break;
                            case -1:
                                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule8")));
                                break;
                            case 0:
                                loadingDialog.hide();//取消加载提示

                                // The first tick is scheduled one second out. Until then the send
                                // button stays disabled from the lock above, and after that the
                                // countdown keeps it disabled.
                                root.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.postDelayed(countDownRunnable, 1000);
                                    }
                                });
                                // Returning skips the unlock at the end, which would otherwise
                                // re-enable the send button during the countdown.
                                return;
                            // Any code not listed above shows the server's own msg in the error
                            // row.
                            default:
                                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, rvJSON.optString("msg"));
                                break;
                        }
                    } else {
                        log.d("network::connect failure.");
                        ((MTPUsercenterRootAty) root).showMTDialog("",
                                getString(ResUtil.getString("tips_network_connection_failure")),
                                "",
                                null);
                    }
                } catch (JSONException e) {
                    // a 200 whose body is no JSON answer or has no code: the form is given back
                    log.e(e);
                    ((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("gulu_system_error")), "", null);
                }
                // Reached for every outcome except code 0, so the user can ask for a new code at
                // once.
                btnSendCode.setEnabled(true);//解锁发送验证码按钮
                loadingDialog.hide();//取消加载提示
            }
        });
    }

    private void submit(String phone, String code) {
        //验证手机
        if (!validPhone(phone)) {
            return;
        }
        //验证验证码
        if (!validCode(code)) {
            return;
        }

        String regUrl = HttpContants.getUrl(HttpContants.UNBIND_PHONE);
        log.d("onClick::unbind_phone->url: " + regUrl);

        // Both buttons are locked, so neither a resend nor a second submit can start while the
        // unbind request runs.
        btnSendCode.setEnabled(false);//锁定发送验证码按钮
        btnSubmit.setEnabled(false);//锁定提交按钮
        loadingDialog.show();//显示加载提示

        JSONObject data = new JSONObject();
        try {
            data.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
            data.put("phone", phone);
            // The trimmed code is sent together with lk and the phone that it was sent to.
            data.put("code", code);
        } catch (JSONException e) {
            log.d(e);
        }
        String url = SignMaker.getSignUrl(data, regUrl, 1);
        log.i("network::send " + url);
        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("network::response," + "url: " + url + "," + "httpCode:" + httpCode + "," + "response:" + response);
                try {
                    if (httpCode == 200) {
                        log.d("unbind_phone->response: " + response);
                        JSONObject rvJSON = new JSONObject(response);
                        errorHolder.setVisibility(View.INVISIBLE);
                        //根据错误码进行处理
                        int resultCode = rvJSON.getInt("code");
                        switch (resultCode) {
                            case -3:
                                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule6")));
                                break;
                            case -1:
                                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule1")));
                                break;
                            // On success the cached phone in the activity's user info is cleared
                            // before the jump, so pages that read it afterwards see the cleared
                            // value. Returning early skips the unlock at the end.
                            case 0:
                                loadingDialog.hide();//取消加载提示

                                ((MTPUsercenterRootAty) root).getUserInfo().setPhone("");
                                ((MTPUsercenterRootAty) root).jumpNotifyFragment("n2", 0, getString(ResUtil.getString("mtp_user_center_notify_unbind_phone_success")));
                                return;
                            case 91004:
                                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule7")));
                                break;
                            // Any code not listed above shows the server's own msg in the error
                            // row.
                            default:
                                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, rvJSON.optString("msg"));
                                break;
                        }
                    } else {
                        log.d("network::connect failure.");
                        ((MTPUsercenterRootAty) root).showMTDialog("",
                                getString(ResUtil.getString("tips_network_connection_failure")),
                                "",
                                null);
                    }
                } catch (JSONException e) {
                    // a 200 whose body is no JSON answer or has no code: the form is given back
                    log.e(e);
                    ((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("gulu_system_error")), "", null);
                }
                // Reached for every non-zero code, any non-200 status and an answer that can't be read.
                // The send button stays with a running countdown (recLen is 60 only while none runs).
                btnSendCode.setEnabled(recLen == 60);//解锁发送验证码按钮
                btnSubmit.setEnabled(true);//解锁提交按钮
                loadingDialog.hide();//取消加载提示
            }
        });
    }

    @Override
    public void onDestroy() {
        log.i("...destroy");
        // Removes a pending countdown tick so it cannot touch the buttons after the fragment is
        // destroyed.
        handler.removeCallbacks(countDownRunnable);
        super.onDestroy();
    }
}
