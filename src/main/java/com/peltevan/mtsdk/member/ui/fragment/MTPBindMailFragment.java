/*
 * Lets a signed-in user bind an email address to their account from inside the user-centre
 * activity (root), which supplies the title, error display, loading dialog and navigation.
 * onFragmentCreateView inflates the layout and then runs initView, initData and initEvent in that
 * order. Two text watchers clean the field as the user types: one strips spaces, and one drops a
 * trailing character outside printable ASCII. submit checks the address with a regex and then with
 * validInput, sends a signed GET with the login key and the email, and turns the response code
 * into either a jump to a notify screen or an inline error.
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

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPBindMailFragment extends BaseFragment {

    //绑定邮箱输入框
    private EditText etMail;

    //用户账号标签
    private TextView tvAccount;

    private LinearLayout errorHolder;
    private TextView tvError;

    //btn
    private Button btnSubmit;

    private MTPLog log = MTPLog.getInstance();

    private Dialog loadingDialog;

    //正则表达式pattern
    private Pattern pattern;

    /**
     * Rebuilds the text without spaces whenever one appears, then puts the cursor back at start,
     * where the change began. Example: typing a space after "ab" gives "ab " with start 2, which
     * becomes "ab" with the cursor at 2.
     */
    public TextWatcher textWatcherNoBlankRule = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if(charSequence.toString().contains(" ")){
                // split drops trailing empty strings, and runs of spaces give empty parts that add
                // nothing, so joining every part yields the text with all spaces removed, e.g. "a
                // b " becomes "ab".
                String[] parts = charSequence.toString().split(" ");
                String joined = "";
                for(int j = 0; j < parts.length; j ++){
                    joined += parts[j];
                }
                // setText fires the watchers again, but the new text has no space, so this branch
                // does not repeat.
                etMail.setText(joined);
                etMail.setSelection(start);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    //==================== Click Event begin ================

    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Acts only while the fragment is resumed, so taps during a transition or after a
            // pause are ignored.
            if (root != null && mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    };

    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Finishes the whole root activity rather than stepping back one screen.
            if (root != null && mFragmentStatus == STATUS_ONRESUME) {
                root.finish();
            }
        }
    };

    //==================== Click Event end ==================

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable edt) {
            try {
                String text = edt.toString();
                // Only the last character is checked, and only when there are at least two, so a
                // lone first character or one typed mid-text is never removed. Example: "aé"
                // becomes "a", but "é" alone stays.
                if (text.length() > 1) {
                    String lastChar = text.substring((text.length() - 1), text.length());
                    int charCode = lastChar.toCharArray()[0];
                    if ((charCode < 33) || (charCode > 126)) {
                        // Codes 33–126 are printable ASCII without the space. Deleting re-fires
                        // this watcher, so a trailing run of such characters, like both halves of
                        // a surrogate pair, is removed one at a time.
                        edt.delete(text.length() - 1, text.length());
                    }
                }
            } catch (Exception ex) {
                log.e(ex);
            }
        }
    };

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        try {
            log.d("onCreate");

            // submit later calls show and hide on this dialog without a null check.
            loadingDialog = ((MTPUsercenterRootAty) root).getHugDialogObj();

        } catch (Exception ex) {
            ex.printStackTrace();

            // Without root there is nowhere to show the error or navigate back, so the failure is
            // rethrown unchecked.
            if (root == null) {
                throw new RuntimeException();
            }

            HandleException.showWrong(root, ex.toString());
            ((MTPUsercenterRootAty) root).goBack();
        }
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;

        try {
            log.d("onCreateView");

            view = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_bind_mail"), container, false);

            // Passes every touch on the page to the activity and returns false, so the touch is
            // not consumed here.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    root.onTouchEvent(motionEvent);
                    return false;
                }
            });

            // initData and initEvent use fields that initView assigns, so this order must hold.
            initView(view);
            initData();
            initEvent();
        } catch (Exception ex) {
            ex.printStackTrace();

            if (root == null) {
                throw new RuntimeException();
            }

            HandleException.showWrong(root, ex.toString());
            ((MTPUsercenterRootAty) root).goBack();
            // The view is dropped and null is returned whenever setup failed part way.
            view = null;
        }

        return view;
    }

    @Override
    protected void onFragmentPause() {
      log.d("onPause");
    }

    /**
     * Re-reads the user info on every resume, so the account label follows changes made on other
     * screens.
     */
    @Override
    protected void onFragmentResume() {
        // 刷新界面
        initData();
    }

    @Override
    protected void onFragmentClick(View v) {
        // The submit button's listener is the fragment itself (set in initEvent), so its clicks
        // arrive here.
        if (v.getId() == ResUtil.getId("but_submit")) {
            submit();
        }
    }

    private void initView(View v) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(layoutParams);

        // The page title view built by root is inserted into this layout's title container.
        RelativeLayout containerTitleCenter = v.findViewById(
                ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
        containerTitleCenter.addView(((MTPUsercenterRootAty) root).
                setBoxTitle("mtp_content_title_user_center_bind_security_mail", v.getContext()));

        errorHolder = v.findViewById(ResUtil.getId("ll_error_holder"));
        tvError = v.findViewById(ResUtil.getId("tv_error_tips"));
        tvAccount = v.findViewById(ResUtil.getId("tv_user_account"));
        etMail = v.findViewById(ResUtil.getId("et_bind_mail"));
        btnSubmit = v.findViewById(ResUtil.getId("but_submit"));

        ((MTPUsercenterRootAty) root).focusAndShowInput(etMail);

        // The back and close view ids come from names held by the base class.
        v.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        v.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
    }

    @Override
    protected void initData() {
        //获取用户信息
        tvAccount.setText(((MTPUsercenterRootAty) root).getGuluUserInfo().getUsername());
    }

    @Override
    protected void initEvent() {
        // Both watchers sit on the same field and run in the order they are added.
        etMail.addTextChangedListener(textWatcher);
        btnSubmit.setOnClickListener(this);
        etMail.addTextChangedListener(textWatcherNoBlankRule);
    }

    //输入验证
    private boolean validInput(String mail){
        boolean isValid = true;

        //判断是否为正确的邮箱格式
        int pos = mail.indexOf("@");
        // indexOf returns -1 when there is no '@' and 0 when it leads, and this one test rejects
        // both.
        if (pos > 0) {
            String name = mail.substring(0, pos);
            if (name.length() < 3) { // 邮箱@前验证
                etMail.requestFocus();
                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule11")));
                isValid = false;
            } else {
                if (!Utils.isEmailFormart(mail)) {
                    etMail.requestFocus();
                    ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule11")));
                    isValid = false;
                } else {
                    errorHolder.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            etMail.requestFocus();
            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule11")));
            isValid = false;
        }

        return isValid;
    }

    private void submit() {
        // Trimming here means an address with only outer whitespace is treated as empty.
        String mail = etMail.getText().toString().trim();

        // Nothing is sent for an empty field; only the error is shown.
        if (TextUtils.isEmpty(mail)) {
            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_mail_uninput_err_sign")));
        }
        else{
            pattern = Pattern.compile("^[a-z0-9]+([._\\\\-]*[a-z0-9])*@([a-z0-9]+[-a-z0-9]*[a-z0-9]+.){1,63}[a-z0-9]+$", Pattern.CASE_INSENSITIVE);

            if(!pattern.matcher(mail).matches()){
                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_mail_uninput_role_err_sign")));
            }
            else if (validInput(mail)){
                String regUrl = HttpContants.getUrl(HttpContants.BIND_MAIL);
                log.d("onClick::bind_mail->url: " + regUrl);

                // 绑定请求处理
                btnSubmit.setEnabled(false);
                // Together with the disabled button this blocks a second submit until the response
                // handler restores them.
                loadingDialog.show();


                // If a put fails, the error is only logged and the request is still sent with
                // whatever fields were set.
                JSONObject pb = new JSONObject();
                try {
                    pb.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
                    pb.put("email",mail);
                } catch (JSONException e) {
                    log.d(e);
                }


                // The login key and the email travel inside this signed URL as a GET request.
                String url = SignMaker.getSignUrl(pb, regUrl, 1);
                // the signed url carries the login key, so only the base url is logged
                log.i("network::send " + regUrl);

                HttpUtil.get(url, new HttpResponseHandler() {
                    @Override
                    public void onResponse(String url, int httpCode, String response) throws JSONException {
                        log.i("network::response,url: " + regUrl + ",httpCode:" + httpCode + ",response:" + response);

                        try {
                            // Any status other than 200 gets the generic network-failure dialog,
                            // and the server body is not read.
                            if (httpCode == 200) {
                                log.d("bind_mail->response: " + response);

                                JSONObject resultJson = new JSONObject(response);

                                // The previous error is cleared before the new code decides what
                                // to show.
                                errorHolder.setVisibility(View.INVISIBLE);
                                // getInt throws JSONException when code is missing or not a
                                // number, which lands in the catch below.
                                int code=  resultJson.getInt("code");
                                switch (code) {
                                    // On success it returns at once, so the button stays disabled
                                    // and the re-enable lines at the end are skipped while the
                                    // notify screen is opened.
                                    case 0:
                                        //绑定成功
                                        loadingDialog.hide();
                                        ((MTPUsercenterRootAty) root).jumpNotifyFragment("n4", 0, getString(ResUtil.getString("mtp_user_center_notify_bind_mail_message")));
                                        return;
                                    // Codes -1 and -2 each map to their own fixed message. Any
                                    // other code shows the server's msg text, or an empty string
                                    // if msg is absent.
                                    case -1:
                                        etMail.requestFocus();
                                        ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule12")));
                                        break;
                                    case -2:
                                        etMail.requestFocus();
                                        ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule13")));
                                        break;
                                    default:
                                        etMail.requestFocus();
                                        ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, resultJson.optString("msg"));
                                        break;
                                }

                            } else {
                                log.d("network::connect failure.");

                                ((MTPUsercenterRootAty) root).showMTDialog("",
                                        getString(ResUtil.getString("tips_network_connection_failure")),
                                        "", null);
                            }
                        } catch (JSONException e) {
                            // a 200 whose body is no JSON answer or has no code: the form is given back
                            log.e(e);
                            ((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("gulu_system_error")), "", null);
                        }
                        // Reached on every handled outcome except success, so the user can correct
                        // the address and submit again.
                        btnSubmit.setEnabled(true);
                        loadingDialog.hide();
                    }
                });
            }
        }
    }
}
