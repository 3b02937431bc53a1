/*
 * Second step of phone-based password recovery: shows the bound phone, asks the server to send an
 * SMS code for the account, then checks a six-digit code the user types before moving to the reset
 * screen. Arguments from the bundle fill static account and phone fields that both requests read.
 * The fragment's own onResponse handles the send-code reply, and on success it starts a one-second
 * countdown that keeps the send button disabled. The code check uses a separate inline handler.
 * The hosting activity supplies the shared loading dialog and also shows errors and performs
 * navigation.
 */
package com.peltevan.mtsdk.passport.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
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
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.utils.HandleException;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.MTClickListener;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPFindPasswordByPhoneFragment extends BaseFragment implements HttpResponseHandler {

    private MTPLog log = MTPLog.getInstance();

    private Pattern pattern;
    private Button butSendCode, butNext;
    private EditText etPhoneNum, etValidCode;
    private TextView tvError;
    private LinearLayout errorHolder;

    private Dialog loadingDialog;
    private Handler handler;

    /**
     * Static, so the values are shared by every instance of this class; onFragmentCreate clears
     * account and phoneNum, and initData refills all three from the arguments.
     */
    private static String account, phoneNum, showPhone;
    /**
     * Seconds left on the resend countdown; starts at 60 and goes back to 60 when the countdown
     * finishes.
     */
    private int recLen;

    /**
     * Back and close delegate to the hosting activity cast to MTPPassportRootAty; close first
     * marks the exit as user-initiated, then finishes the activity.
     */
    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            ((MTPPassportRootAty) root).goBack();
        }
    };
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

        loadingDialog = ((MTPPassportRootAty) root).getHugDialogObj();
        // Handler() with no arguments binds to the current thread's looper, so countdown ticks
        // posted through it run on that thread.
        handler = new Handler();
        recLen = 60;

        account = "";
        phoneNum = "";
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log.d("onCreateView");

        View view = inflater.inflate(ResUtil.getLayout("mtp_passport_fragment_find_pwd_by_phone"), container, false);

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

    }

    @Override
    protected void onFragmentClick(View view) {
        if (view.getId() == ResUtil.getId("but_send_code")) {
            sendCode(phoneNum);
        } else if (view.getId() == ResUtil.getId("but_next")) {
            // The code is trimmed and checked locally before any request. Empty input shows the
            // "uninput" message, and anything other than exactly six digits, such as "12345" or
            // "12a456", shows the format message. Only a value like "123456" reaches checkCode.
            String codeVal = etValidCode.getText().toString().trim();
            pattern = Pattern.compile("^\\d{6}$");
            if (TextUtils.isEmpty(codeVal)) {
                ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_phone_code_uninput_err_sign")));
            } else if (!pattern.matcher(codeVal).matches()) {
                ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_phone_code_input_err_sign")));
            } else {
                checkCode(phoneNum, codeVal);
            }
        }
    }

    private void initView(View view) {

        // Makes the inflated view fill its RelativeLayout parent; the title view built by the
        // activity is then placed in the shared title container.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        view.setLayoutParams(lp);
        RelativeLayout layout = view.findViewById(ResUtil.getId(MTPPassportRootAty.boxTitleCenterAreaContainerResName));
        layout.addView(((MTPPassportRootAty) root).setBoxTitle("mtp_content_title_find_pwd_by_phone", view.getContext()));
        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);

        butSendCode = view.findViewById(ResUtil.getId("but_send_code"));
        butNext = view.findViewById(ResUtil.getId("but_next"));
        etPhoneNum = view.findViewById(ResUtil.getId("et_phone_num"));
        etValidCode = view.findViewById(ResUtil.getId("et_valid_code"));

        tvError = view.findViewById(ResUtil.getId("tv_error_tips"));
        errorHolder = view.findViewById(ResUtil.getId("ll_error_holder"));
    }

    @Override
    protected void initData() {
        // Reads the account, the full phone (kept in phoneNum) and the display phone; with no
        // arguments, account and phoneNum stay as the empty strings from onFragmentCreate.
        Bundle b = getArguments();
        if (b != null) {
            account = b.getString("account");
            phoneNum = b.getString("realphone");
            showPhone = b.getString("phone");
            log.i("find_password_choose_way::account->" + account);
            log.i("find_password_choose_way::realphone->" + phoneNum);
            log.i("find_password_choose_way::showPhone->" + showPhone);
        }

        // When a display number exists, the field is filled and disabled so it cannot be edited.
        if (!TextUtils.isEmpty(showPhone)) {
            etPhoneNum.setEnabled(false);
            etPhoneNum.setText(showPhone);
        }
    }

    @Override
    protected void initEvent() {
        butSendCode.setOnClickListener(this);
        butNext.setOnClickListener(this);
    }

    @Override
    public void onResponse(String url, int responseCode, String responseStr) throws JSONException {
        try {
            // Only HTTP 200 is parsed; the body must be JSON with an integer "code", where 0 means
            // the SMS was sent and every other value shows the server's "msg".
            if (responseCode == 200) {
                JSONObject jsonObject = new JSONObject(responseStr);
                int errorCode = jsonObject.getInt("code");

                switch (errorCode) {
                    case 0:
                        errorHolder.setVisibility(View.INVISIBLE);
                        loadingDialog.hide();

                        //启动倒计时
                        root.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.postDelayed(countDownRunnable, 1000);
                            }
                        });

                        // the button stays disabled until the countdown ends
                        return;

                    case -6:
                    case -2:
                    case -1:
                    default:
                        ((MTPPassportRootAty) root).showError(errorHolder, tvError, jsonObject.getString("msg"));
                        break;
                }
            } else {
                log.d("network::connect failure.");
                ((MTPPassportRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
            }
            // The button is re-enabled after a refused or failed request; on success the
            // countdown keeps it disabled. If parsing throws, this line is skipped and the button
            // stays disabled.
            butSendCode.setEnabled(true);
        } catch (Exception e) {
            // Any exception, including JSON parsing errors, is reported through HandleException
            // with the activity as context.
            e.printStackTrace();
            HandleException.showWrong(root, e.toString());
        }
        // Runs on every path but success, which has hidden it already, and after an exception.
        loadingDialog.hide();
    }

    private void sendCode(String phone) {
        String sendSMSUrl = HttpContants.getUrl(HttpContants.FIND_PWD_SEND_SMS);
        log.d("onClick::find_pwd_phone_send_sms->url: " + sendSMSUrl);

        // The dialog is shown and the button disabled before the request, so repeated taps cannot
        // start a second send while one is pending.
        loadingDialog.show();
        butSendCode.setEnabled(false);

        // The request carries only the account as "acc", from which SignMaker builds the signed
        // GET URL; a put failure is only logged and the request still goes out.
        JSONObject obj = new JSONObject();
        try {
            obj.put("acc", account);
        } catch (JSONException e) {
            log.d(e);
        }

        String url = SignMaker.getSignUrl(obj, sendSMSUrl, 1);
        log.i("network::send " + url);
        HttpUtil.get(url, this);
    }

    private void checkCode(String phone, final String validCode) {
        String checkSMSUrl = HttpContants.getUrl(HttpContants.FIND_PWD_CHECK_SMS);
        log.d("onClick::find_pwd_phone_check_sms->url: " + checkSMSUrl);

        // Handles the check reply. On code 0 it hides errors and opens the reset screen with the
        // account and the verified code. Code -3 shows a local rule message, any other code shows
        // the server's "msg", and a non-200 response shows a network-failure dialog.
        final HttpResponseHandler checkSmsHandler = new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int responseCode, String response) throws JSONException {
                log.i("network::response,url: " + url + ",httpCode:" + responseCode + ",response:" + response);
                // A JSONException from parsing or getInt propagates out of this method, so the
                // hide at the end is skipped in that case.
                if (responseCode == 200) {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    switch (code) {
                        case 0:
                            errorHolder.setVisibility(View.INVISIBLE);
                            loadingDialog.hide();

                            ((MTPPassportRootAty) root).jumpPhoneResetPasswordFragment("reset_password", account, validCode);
                            break;

                        case -3:
                            ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_phone_errTxt_rule2")));
                            break;
                        default:
                            ((MTPPassportRootAty) root).showError(errorHolder, tvError, jsonObject.getString("msg"));
                            break;
                    }

                } else {
                    log.d("network::connect failure.");
                    ((MTPPassportRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                }
                loadingDialog.hide();

            }
        };
        loadingDialog.show();

        // Sends the request id from the activity's user info, the account and the entered code; a
        // put failure is only logged.
        JSONObject obj = new JSONObject();
        try {
            obj.put("rid", ((MTPPassportRootAty) root).getUserInfo().getRid());
            obj.put("acc", account);
            obj.put("code", validCode);

        } catch (JSONException e) {
            log.d(e);
        }

        String url = SignMaker.getSignUrl(obj, checkSMSUrl, 1);
        log.i("network::send " + url);
        HttpUtil.get(url, checkSmsHandler);

    }

    /**
     * Each tick decrements recLen. While it is 0 or more, the button shows the count, stays
     * disabled, and the tick reposts itself. Once it drops below 0, it resets to 60, restores the
     * send label and re-enables the button, which ends the loop.
     */
    private Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            recLen--;
            if (recLen < 0) {
                recLen = 60;
                butSendCode.setText(getString(ResUtil.getString("mtp_register_phone_reg_but_send_code_text")));
                butSendCode.setEnabled(true);
            } else {
                log.d("RecLen:" + recLen);
                butSendCode.setText(getString(ResUtil.getString("mtp_user_center_form_send_code_count_down")) + recLen + "s");
                butSendCode.setEnabled(false);
                loadingDialog.hide();
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onDestroy() {
        log.i("...destroy");
        // Removing pending ticks stops the countdown from touching the button after the fragment
        // is destroyed.
        handler.removeCallbacks(countDownRunnable);
        super.onDestroy();
    }
}
