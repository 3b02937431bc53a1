/*
 * Lets a signed-in user bind a phone number in two steps: request an SMS code for the phone, then
 * submit the phone together with that code. Both steps validate the input locally first and then
 * send a signed GET request that includes the user's lk value. The host activity, held in root and
 * cast to MTPUsercenterRootAty, supplies the title view, the loading dialog, error display, user
 * info and navigation. recLen drives a one-second countdown on the send button through handler; it
 * rests at 60 while no countdown runs. Any exception in the lifecycle or click code is shown and
 * sends the user back, or becomes a RuntimeException when no host activity is set.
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

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPBindPhoneFragment extends BaseFragment {

    /**
     * Shared logger instance, used for both lifecycle tracing and network logging.
     */
    private MTPLog log = MTPLog.getInstance();

    /**
     * Error row and its text; showError fills them, and a successful validation or server reply
     * hides the row again.
     */
    private LinearLayout errorHolder;
    private TextView tvError;

    /**
     * Recompiled on every validation call, so it holds whichever of the two patterns ran last.
     */
    private Pattern pattern;
    /**
     * Created in onFragmentCreate on the calling thread, so every countdown tick runs on that
     * thread's looper.
     */
    private Handler handler;
    /**
     * Seconds left on the send button; 60 means idle, and submit's response handler relies on that
     * value.
     */
    private int recLen;

    private EditText etPhone;
    private EditText etValidCode;
    private Button btnSendCode;
    private Button btnSubmit;
    private Dialog loadingDialog;
    private TextView tvAccount;
    /**
     * Acts only while the fragment is resumed, so taps that land during a transition do nothing.
     */
    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (null != root && mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    };
    /**
     * Finishes the whole host activity rather than stepping back one fragment.
     */
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (null != root && mFragmentStatus == STATUS_ONRESUME) {
                root.finish();
            }
        }
    };

    /**
     * Needs root to be set by onFragmentCreate first, and must run before initData and initEvent
     * because it assigns the views they use.
     */
    private void initView(View view) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        // Puts this screen's title into the activity's shared title container.
        RelativeLayout boxTitleContainer = view.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
        boxTitleContainer.addView(((MTPUsercenterRootAty) root).setBoxTitle("mtp_content_title_user_center_modify_security_phone", view.getContext()));

        errorHolder = view.findViewById(ResUtil.getId("ll_error_holder"));
        tvError = view.findViewById(ResUtil.getId("tv_error_tips"));
        tvAccount = view.findViewById(ResUtil.getId("tv_user_account"));
        etPhone = view.findViewById(ResUtil.getId("et_phone_num"));
        etValidCode = view.findViewById(ResUtil.getId("et_valid_code"));
        btnSendCode = view.findViewById(ResUtil.getId("but_send_code"));
        btnSubmit = view.findViewById(ResUtil.getId("but_submit"));

        ((MTPUsercenterRootAty) root).focusAndShowInput(etPhone);
        // add event
        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
    }

    /**
     * Sets up state that later steps assume: root, the dialog shown during requests, the countdown
     * handler and the idle recLen.
     */
    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        try {
            log.d("onCreate");
            root = (MTPUsercenterRootAty) getActivity();
            loadingDialog = ((MTPUsercenterRootAty) root).getHugDialogObj();
            handler = new Handler();
            // 60 is the idle value that countDownRunnable counts down from and resets to.
            recLen = 60;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (null == root) {
                throw new RuntimeException();
            } else {
                HandleException.showWrong(root, ex.toString());
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // If any step fails, the error is shown, the activity goes back, and null is returned as
        // the view.
        View view = null;
        try {
            log.d("onCreateView");
            view = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_bind_phone"), container, false);
            // Passes every touch to the activity as well; returning false leaves the event to the
            // child views.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    root.onTouchEvent(motionEvent);
                    return false;
                }
            });
            initView(view);

            // initData and initEvent both depend on the view fields that initView has just
            // assigned.
            initData();

            initEvent();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (null == root) {
                throw new RuntimeException();
            } else {
                HandleException.showWrong(root, ex.toString());
                ((MTPUsercenterRootAty) root).goBack();
            }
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
        // Reads the username again on each resume, so a change made elsewhere appears when the
        // user returns.
        initData();
    }

    /**
     * Handles only the two buttons that initEvent registered, matching them by resource id.
     */
    @Override
    protected void onFragmentClick(View view) {
        try {
            if (view.getId() == ResUtil.getId("but_send_code")) {
                sendCode(etPhone.getText().toString().trim());
                // The code field is cleared on every send tap, even when phone validation then
                // stops the request.
                etValidCode.setText("");
            } else if (view.getId() == ResUtil.getId("but_submit")) {
                submit(etPhone.getText().toString().trim(), etValidCode.getText().toString().trim());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (null == root) {
                throw new RuntimeException();
            } else {
                HandleException.showWrong(root, ex.toString());
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    }

    @Override
    protected void initData() {
        // Throws if the activity has no user info; during view creation the enclosing catch then
        // sends the user back.
        tvAccount.setText(((MTPUsercenterRootAty) root).getGuluUserInfo().getUsername());
    }

    @Override
    protected void initEvent() {
        btnSendCode.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    /**
     * Checks for an empty value first, then the pattern; a pass also hides any earlier error.
     */
    private boolean validPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_phone_uninput_err_sign")));
            return false;
        }
        // Accepts a 1 followed by ten digits, with one optional leading 0; for example 13800138000
        // passes, 23800138000 fails, and 013800138000 passes.
        pattern = Pattern.compile("^0?(1)[0-9]{10}$");
        boolean matches = pattern.matcher(phone).matches();
        if (!matches) {
            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_register_phone_wrong")));
            return false;
        }
        errorHolder.setVisibility(View.INVISIBLE);
        return true;
    }

    /**
     * Same shape as validPhone, with a different pattern and different messages.
     */
    private boolean validCode(String code) {
        if (TextUtils.isEmpty(code)) {
            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_phone_reg_et_valid_code_empty")));
            return false;
        }
        // Exactly six ASCII digits: 123456 passes, 12345 and 12345a fail.
        pattern = Pattern.compile("^\\d{6}$");
        boolean matches = pattern.matcher(code).matches();
        if (!matches) {
            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_phone_errTxt_rule1")));
            return false;
        }
        errorHolder.setVisibility(View.INVISIBLE);
        return true;
    }

    /**
     * Both buttons stay usable until validation passes; after that the send button is disabled and
     * the dialog shown until the response handler runs.
     */
    private void sendCode(String phone) {
        if (!validPhone(phone)) {
            return;
        }
        String regUrl = HttpContants.getUrl(HttpContants.BIND_PHONE_SMS);
        log.d("onClick::bind_phone_send_code->url: " + regUrl);
        btnSendCode.setEnabled(false);
        loadingDialog.show();

        JSONObject json = new JSONObject();
        try {
            // A JSONException here is only logged, so the request still goes out without the
            // fields that failed.
            json.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
            json.put("phone", phone);
        } catch (JSONException e) {
            log.d(e);
        }
        String url = SignMaker.getSignUrl(json, regUrl, 1);
        // the signed url carries the login key, so only the base url is logged
        log.i("network::send " + regUrl);
        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                try {
                    // Logs the base URL rather than the signed one passed to the callback.
                    log.i("network::response,url: " + regUrl + ",httpCode:" + httpCode + ",response:" + response);
                    if (httpCode == 200) {
                        log.d("bind_phone_send_code->response: " + response);
                        JSONObject rvJSON = new JSONObject(response);
                        errorHolder.setVisibility(View.INVISIBLE);
                        // getInt throws when code is missing or not a number; the catch below then
                        // shows the error and goes back.
                        int code = rvJSON.getInt("code");
                        switch (code) {
                            // Success returns early, so the send button stays disabled and the
                            // countdown takes it over.
                            case 0:
                                errorHolder.setVisibility(View.INVISIBLE);
                                loadingDialog.hide();
                                root.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The first tick runs one second after success, which
                                        // brings recLen from 60 to 59.
                                        handler.postDelayed(countDownRunnable, 1000);
                                    }
                                });
                                return;
                            case -6:
                                etPhone.requestFocus();
                                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule5")));
                                break;
                            case -1:
                                etPhone.requestFocus();
                                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule3")));
                                break;
                            case -2:
                                etPhone.requestFocus();
                                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule4")));
                                break;
                            // Codes not listed show the server's msg; optString gives an empty
                            // string when msg is missing.
                            default:
                                etPhone.requestFocus();
                                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, rvJSON.optString("msg"));
                                break;
                        }
                    } else {
                        log.d("network::connect failure.");
                        ((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (null == root) {
                        throw new RuntimeException();
                    } else {
                        HandleException.showWrong(root, ex.toString());
                        ((MTPUsercenterRootAty) root).goBack();
                    }
                }
                // Reached on every path except success, including non-200 responses and caught
                // exceptions, so the button comes back and the dialog closes.
                btnSendCode.setEnabled(true);
                loadingDialog.hide();
            }
        });
    }

    /**
     * Phone is checked before code, so only the first failure is shown.
     */
    private void submit(String phone, String code) {
        if (!validPhone(phone))
            return;
        if (!validCode(code))
            return;

        String regUrl = HttpContants.getUrl(HttpContants.BIND_PHONE);
        log.d("onClick::bind_phone->url: " + regUrl);
        // Both buttons are locked so neither request can be sent again while this one is pending.
        btnSendCode.setEnabled(false);
        btnSubmit.setEnabled(false);
        loadingDialog.show();

        JSONObject json = new JSONObject();
        try {
            // As in sendCode, a JSONException is only logged, and the request is sent with
            // whatever fields were added.
            json.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
            json.put("phone", phone);
            json.put("code", code);
        } catch (JSONException e) {
            log.d(e);
        }
        String url = SignMaker.getSignUrl(json, regUrl, 1);
        // the signed url carries the login key, so only the base url is logged
        log.i("network::send " + regUrl);
        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("network::response,url: " + regUrl + ",httpCode:" + httpCode + ",response:" + response);
                try {
                    if (httpCode == 200) {
                        log.d("bind_phone->response: " + response);
                        JSONObject rvJSON = new JSONObject(response);
                        errorHolder.setVisibility(View.INVISIBLE);
                        int code = rvJSON.getInt("code");
                        switch (code) {
                            // Success updates the cached phone in the user info before moving to
                            // the notify screen, and returns without re-enabling the buttons.
                            case 0:
                                loadingDialog.hide();
                                ((MTPUsercenterRootAty) root).getUserInfo().setPhone(phone);
                                ((MTPUsercenterRootAty) root).jumpNotifyFragment("n1", 0, MTPBindPhoneFragment.this.getString(ResUtil.getString("mtp_user_center_notify_bind_phone_success")));
                                return;
                            // Each known code shows its own message and puts focus back on the
                            // phone field so the user can correct it.
                            case 91004:
                                etPhone.requestFocus();
                                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule7")));
                                break;
                            case -1:
                                etPhone.requestFocus();
                                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule1")));
                                break;
                            case -3:
                                etPhone.requestFocus();
                                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule6")));
                                break;
                            // Any other code shows the server's msg text, or an empty one when msg
                            // is missing.
                            default:
                                etPhone.requestFocus();
                                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, rvJSON.optString("msg"));
                                break;
                        }
                    } else {
                        log.d("network::connect failure.");
                        ((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                    }
                } catch (JSONException e) {
                    // a 200 whose body is no JSON answer or has no code: the form is given back
                    log.e(e);
                    ((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("gulu_system_error")), "", null);
                }
                // The send button stays with a running countdown (recLen is 60 only while none runs).
                btnSendCode.setEnabled(recLen == 60);
                // Submit is always re-enabled, unlike the send button on the line above.
                btnSubmit.setEnabled(true);
                loadingDialog.hide();
            }
        });
    }

    /**
     * Trace from recLen 60: each tick subtracts one and shows the remaining seconds, from 59s down
     * to 0s. The next tick makes recLen -1, which resets it to 60, restores the button text and
     * enables the button, about 61 seconds after the request succeeded.
     */
    private Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            recLen--;
            if (recLen < 0) {
                recLen = 60;
                btnSendCode.setText(getString(ResUtil.getString("mtp_register_phone_reg_but_send_code_text")));
                btnSendCode.setEnabled(true);
            } else {
                log.d("RecLen:" + recLen);
                btnSendCode.setText(getString(ResUtil.getString("mtp_user_center_form_send_code_count_down")) + recLen + "s");
                btnSendCode.setEnabled(false);
                // Hidden again on every tick in case the dialog was shown while the countdown was
                // running.
                loadingDialog.hide();
                // Re-posts itself; the chain ends only at the reset branch or when onDestroy
                // removes the callback.
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onDestroy() {
        log.i("...destroy");
        // Removes any pending tick so the runnable does not touch this fragment's views after it
        // is destroyed.
        handler.removeCallbacks(countDownRunnable);
        super.onDestroy();
    }
}
