/*
 * Drives a change-password form inside the user-center activity: it shows the current username and
 * checks the old password, the new password and its retype, both when a field loses focus and on
 * submit. A shared text watcher removes a just-typed final character outside the printable ASCII
 * range 33 to 126. When every check passes, submit sends the login key and MD5 digests of both
 * passwords as a signed GET request. A code 0 answer stores the new digest on the user info and
 * opens a notify screen. Every other outcome shows a message and gives the form back.
 */
package com.peltevan.mtsdk.member.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.peltevan.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码片段
 */
public class MTPResetPwdFragment extends BaseFragment {

    /**
     * errorHolder and tvError are handed to showError by every check and by the response handler,
     * and a passing validInput sets the holder INVISIBLE, so one message area is shared by all
     * fields.
     */
    private LinearLayout errorHolder;
    private TextView tvError, tvAccount;
    private EditText etOldPwd, etNewPwd, etRetype;
    private Button btnSubmit;

    private MTPLog log = MTPLog.getInstance();
    /**
     * Taken from the root activity in onFragmentCreate; shown just before the request and hidden
     * again on every branch of the response handler.
     */
    private Dialog loadingDialog;

    /**
     * 返回事件
     */
    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Acts only while the fragment is resumed and attached to a root activity; a tap
            // arriving in any other state does nothing.
            if (root != null && mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    };

    /**
     * 关闭事件
     */
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Finishes the whole user-center activity, under the same resumed-state guard as the
            // back button.
            if (root != null && mFragmentStatus == STATUS_ONRESUME) {
                root.finish();
            }
        }
    };

    /**
     * Must run before initData and initEvent, because those dereference tvAccount and the EditText
     * and Button fields assigned here.
     */
    private void initView(View view) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);

        RelativeLayout title = view.findViewById(
                ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
        MTPUsercenterRootAty mtpUsercenterRootAty = (MTPUsercenterRootAty) root;

        title.addView(mtpUsercenterRootAty.setBoxTitle("mtp_content_title_user_center_modify_pwd", view.getContext()));

        errorHolder = view.findViewById(ResUtil.getId("ll_error_holder"));
        tvError = view.findViewById(ResUtil.getId("tv_error_tips"));

        tvAccount = view.findViewById(ResUtil.getId("tv_user_account"));

        etOldPwd = view.findViewById(ResUtil.getId("et_old_pwd"));
        etNewPwd = view.findViewById(ResUtil.getId("et_new_pwd"));
        etRetype = view.findViewById(ResUtil.getId("et_retype_pwd"));

        btnSubmit = view.findViewById(ResUtil.getId("but_submit"));

        //获取焦点，输入框自动呼出键盘
        ((MTPUsercenterRootAty) root).focusAndShowInput(etOldPwd);

        //返回按钮
        view.findViewById(ResUtil.getId(componentBackName))
                .setOnClickListener(onBackEvt);

        //关闭按钮
        view.findViewById(ResUtil.getId(componentCloseName))
                .setOnClickListener(onCloseEvt);
    }

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        try {
            log.d("onCreate");
            // If fetching the dialog or casting root fails, the error is shown and the screen is
            // popped; with a null root there is no activity to show it on, so a RuntimeException
            // is thrown instead.
            loadingDialog = ((MTPUsercenterRootAty) root).getHugDialogObj();
        } catch (Exception e) {
            e.printStackTrace();
            if (root == null) {
                throw new RuntimeException();
            }

            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();
        }
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater,
                                        @Nullable ViewGroup container,
                                        @Nullable Bundle savedInstanceState) {
        try {
            log.d("onCreateView");
            View view = inflater.inflate(
                    ResUtil.getLayout("mtp_usercenter_fragment_reset_pwd"), container, false);

            // Touches are forwarded to the activity, and returning false leaves the event to the
            // view's normal handling.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    root.onTouchEvent(motionEvent);
                    return false;
                }
            });

            initView(view);
            initData();
            initEvent();

            return view;
        } catch (Exception e) {
            e.printStackTrace();
            if (root == null) {
                throw new RuntimeException();
            }

            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();

            // Returning null gives the host no view; goBack has already been requested above.
            return null;
        }
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentResume() {
        // Re-reading on every resume keeps the shown username in step with the root activity's
        // user info.
        initData();
    }

    @Override
    protected void onFragmentClick(View view) {
        // Compares with the id resolved from the same resource name used to find btnSubmit, so
        // only that button leads to submit().
        if (view.getId() == ResUtil.getId("but_submit")) {
            submit();
        }
    }

    @Override
    protected void initData() {
        tvAccount.setText(((MTPUsercenterRootAty) root).getGuluUserInfo().getUsername());
    }

    @Override
    protected void initEvent() {
        // One watcher serves all three fields; it works only on the Editable it is handed, so
        // sharing it keeps no per-field state.
        etOldPwd.addTextChangedListener(textWatcher);
        etNewPwd.addTextChangedListener(textWatcher);
        etRetype.addTextChangedListener(textWatcher);

        etOldPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The old password gets only the length rule; the two new-password fields also
                    // reject all-digit values.
                    validInput(((TextView) v).getText().toString(), true);
                }
            }
        });
        final View.OnFocusChangeListener newPasswordFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    validInput(((TextView) view).getText().toString(), false);
                }
            }
        };
        etNewPwd.setOnFocusChangeListener(newPasswordFocusChangeListener);
        etRetype.setOnFocusChangeListener(newPasswordFocusChangeListener);

        btnSubmit.setOnClickListener(this);
    }

    /**
     * 老密码校验，和新密码校验分开
     */
    private boolean validInput(String password, boolean isOld) {
        // Empty input passes here because length 0 is outside 1 to 5, leaving emptiness to
        // submit(); for example "abc" (3) fails, a 21-character value fails, and 6 to 20
        // characters pass.
        if ((password.length() > 0 && password.length() < 6) || password.length() > 20) {
            ((MTPUsercenterRootAty) root).showError(
                    errorHolder, tvError, getString(ResUtil.getString("mpt_pwd_role_err_sign")));
            return false;
        }

        if (!isOld) {
            //不能为纯数字
            if (Utils.isNumeric(password)) {
                ((MTPUsercenterRootAty) root).showError(
                        errorHolder, tvError, getString(ResUtil.getString("mtp_pwd_role_cant_all_num")));
                return false;
            }
        }

        // Reaching this line clears any earlier error, even one set by a different field.
        errorHolder.setVisibility(View.INVISIBLE);

        return true;
    }

    /**
     * 删除新输入的非可见ASCII字符
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable edt) {
            try {
                String text = edt.toString();
                if (text.length() > 0) {
                    // Only the final character is examined: typing "ab " ends in a space (code
                    // 32), which is deleted, while a character inserted between existing ones is
                    // not looked at.
                    String lastChar = text.substring(text.length() - 1, text.length());
                    int charCode = lastChar.toCharArray()[0];
                    if (charCode < 33 || charCode > 126) {
                        // Deleting inside afterTextChanged fires the watcher again, so the new
                        // last character is checked too and a run of trailing invalid characters
                        // is removed one at a time.
                        edt.delete(text.length() - 1, text.length());
                    }
                }
            } catch (Exception e) {
                log.e(e);
            }
        }
    };

    /**
     * 提交
     */
    private void submit() {
        // 用户密码。
        String oldPwd = etOldPwd.getText().toString().trim();
        // Trimmed values are used from here on, so surrounding spaces never reach the length
        // checks, the comparisons or the hash.
        String newPwd = etNewPwd.getText().toString().trim();
        String retypePwd = etRetype.getText().toString().trim();

        // Checks run in a fixed order and stop at the first failure, so one message shows at a
        // time: old empty, old rule, new empty, retype empty, new and retype rules, mismatch, then
        // new equal to old.
        if (TextUtils.isEmpty(oldPwd)) {
            ((MTPUsercenterRootAty) root).showError(
                    errorHolder, tvError, getString(ResUtil.getString("tips_user_center_reset_password_is_empty")));

            return;
        } else {
            if (!validInput(oldPwd, true)) {
                return;
            }
        }

        if (TextUtils.isEmpty(newPwd)) {
            ((MTPUsercenterRootAty) root).showError(
                    errorHolder, tvError, getString(ResUtil.getString("mpt_pwd_new_uninput_err_sign")));

            return;
        }

        if (TextUtils.isEmpty(retypePwd)) {
            ((MTPUsercenterRootAty) root).showError(
                    errorHolder, tvError, getString(ResUtil.getString("mpt_pwd_new_double_uninput_err_sign")));

            return;
        }

        // Because || short-circuits, the retype is validated only when the new password has
        // passed.
        if (!validInput(newPwd, false) || !validInput(retypePwd, false)) {
            return;
        }

        if (!newPwd.equals(retypePwd)) {
            ((MTPUsercenterRootAty) root).showError(
                    errorHolder, tvError, getString(ResUtil.getString("mtp_pwd_double_not_same_err_sign")));

            return;
        }

        // Compared as trimmed plain text, before anything is hashed.
        if (oldPwd.equals(newPwd)) {
            ((MTPUsercenterRootAty) root).showError(
                    errorHolder, tvError, getString(ResUtil.getString("mtp_pwd_new_old_same_err_sign")));

            return;
        }

        // 修改密码
        String regUrl = HttpContants.getUrl(HttpContants.MODIFY_OLD_PWD);
        log.d("onClick::modify_pwd->url: " + regUrl);
        // Re-enabled at the end of the response handler on every path but success, where it stays
        // disabled while the notify screen takes over.
        btnSubmit.setEnabled(false);
        loadingDialog.show();

        JSONObject data = new JSONObject();
        try {
            data.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
            data.put("oldpwd", Utils.MD5(oldPwd));
            data.put("newpwd", Utils.MD5(newPwd));
        } catch (JSONException e) {
            // A JSONException here is only logged, and the request still goes out with whatever
            // fields were added.
            log.d(e);
        }

        String url = SignMaker.getSignUrl(data, regUrl, 1);
        // the signed url carries the login key and both password hashes, so only the base url is logged
        log.i("network::send " + regUrl);

        HttpUtil.get(url, new HttpResponseHandler() {

            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {

                // Logs the base url rather than the callback's url, for the same reason as the
                // send log above.
                log.i("network::response," + "url: " + regUrl + ",httpCode:" + httpCode
                        + ",response:" + response);

                try {
                    // Only HTTP 200 is parsed; any other status shows the network-failure dialog
                    // and gives the form back.
                    if (httpCode == 200) {
                        log.d("modify_pwd->response: " + response);
                        JSONObject rvJSON = new JSONObject(response);
                        errorHolder.setVisibility(View.INVISIBLE);
                        // Code 0 means success; any other code keeps the user on the form with the
                        // server's msg text.
                        switch (rvJSON.getInt("code")) {
                            case 0:
                                // On success the stored password becomes the MD5 of the new one,
                                // the same value that was sent, and the return skips re-enabling
                                // the button.
                                loadingDialog.hide();
                                ((MTPUsercenterRootAty) root).getUserInfo().setPwd(Utils.MD5(newPwd));
                                ((MTPUsercenterRootAty) root).jumpNotifyFragment("n3", 0,
                                        getString(ResUtil.getString("mtp_user_center_notify_modify_pwd_success")));
                                return;
                            default:
                                // requestFocus runs before showError, so any focus-loss validation
                                // it triggers happens first and the server's msg is what stays on
                                // screen.
                                etOldPwd.requestFocus();
                                ((MTPUsercenterRootAty) root).showError(
                                        errorHolder, tvError, rvJSON.optString("msg"));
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

                // Reached by every path except success.
                btnSubmit.setEnabled(true);
                loadingDialog.hide();
            }
        });
    }

}
