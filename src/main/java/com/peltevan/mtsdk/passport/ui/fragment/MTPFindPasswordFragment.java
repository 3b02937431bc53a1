/*
 * Lets a user enter an account name or phone number, checks its format on the device, then asks
 * the server whether the account exists. If it does, the account and the returned uid go to the
 * root activity, which opens the screen for choosing a recovery method. onFragmentCreate takes the
 * shared loading dialog from MTPPassportRootAty and clears the static account field.
 * onFragmentClick validates the input and calls checkAccountExist, which shows the dialog and
 * sends a signed GET. Its reply arrives in onResponse, which reads the static account again and
 * hides the dialog.
 */
package com.peltevan.mtsdk.passport.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

public class MTPFindPasswordFragment extends BaseFragment implements HttpResponseHandler {

    private MTPLog log = MTPLog.getInstance();

    private EditText etAccount;
    private Button butNext;
    private TextView tvError;
    private LinearLayout errorHolder;

    /**
     * Static, so every instance of this fragment shares it. It is written on each Next click and
     * read later by onResponse, which passes it on with the uid; onFragmentCreate resets it to
     * empty.
     */
    private static String account;

    /**
     * Owned by the root activity. checkAccountExist shows it, and the last line of onResponse
     * hides it, after both the normal path and the caught-exception path.
     */
    private Dialog loadingDialog;

    private Pattern pattern;

    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View view) {
            if (root != null) {
                ((MTPPassportRootAty) root).goBack();
            }
        }
    };
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View view) {
            if (root != null) {
               ((MTPPassportRootAty) root).setUserClose(true);
                root.finish();
            }
        }
    };

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        log.d("onCreate");
        loadingDialog = ((MTPPassportRootAty) root).getHugDialogObj();
        // Clears any account left from an earlier visit, so onResponse never forwards a stale
        // value.
        account = "";
        initData();
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log.d("onCreateView");
        View view = inflater.inflate(ResUtil.getLayout("mtp_passport_fragment_find_pwd1"), container, false);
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
        // Validation order: an empty account shows an error; an account that matches the user-name
        // rule goes straight to the existence check; anything else must match the phone rule or a
        // format error is shown.
        if (view.getId() == ResUtil.getId("but_next")) {
            // 点击下一步
            account = etAccount.getText().toString().trim();
            if (TextUtils.isEmpty(account)) {
                // 账户为空
                ((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("tips_login_username_phone_is_empty")));
            } else {
                // 验证账户格式
                    // 先验证用户名
                pattern = Pattern.compile("^(?![0-9]+$)[A-Za-z][0-9A-Za-z]{5,17}$");
                boolean isUserName = pattern.matcher(account).matches();
                if(!isUserName){
                    // 在验证手机
                    if (TextUtils.isEmpty(account)) {
                        ((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_phone_errTxt_rule0")));
                    } else {
                        // Phone rule: an optional leading 0, then 1, then exactly ten digits. An
                        // 11-digit number starting with 1 matches, with or without a 0 in front.
                        pattern = Pattern.compile("^0?(1)[0-9]{10}$");
                        if (pattern.matcher(account).matches()) {
                            // 检测账户是否存在
                            checkAccountExist();
                        } else {
                            ((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_passport_find_pwd_account_wrong")));
                        }
                    }
                }else{
                    // 检测账户是否存在
                    checkAccountExist();
                }
            }
        }
    }

    private void initView(View view) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);

        ((RelativeLayout) view.findViewById(ResUtil.getId(MTPPassportRootAty.boxTitleCenterAreaContainerResName)))
                .addView(((MTPPassportRootAty) root).setBoxTitle("mtp_content_title_find_pwd", view.getContext()));

        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);

        etAccount = view.findViewById(ResUtil.getId("et_account"));
        butNext = view.findViewById(ResUtil.getId("but_next"));
        tvError = view.findViewById(ResUtil.getId("tv_error_tips"));
        errorHolder = view.findViewById(ResUtil.getId("ll_error_holder"));
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEvent() {
        butNext.setOnClickListener(this);

        etAccount.addTextChangedListener(textWatcherNoBlankRule);

    }

    @Override
    public void onResponse(String url, int httpCode, String response) throws JSONException {
        log.i("network::response," + "url: " + url + ",httpCode:" + httpCode + ",response:" + response);

        try {
            // Any status other than 200 counts as a connection failure, and the body is not
            // parsed.
            if (httpCode == 200) {
                log.d("login->response: " + response);
                JSONObject json = new JSONObject(response);
                int code = json.getInt("code");

                // A code of 0 means the account exists. Any other code shows the server's msg text
                // in the error bar.
                if (code != 0) {
                    ((MTPPassportRootAty)root).showError(errorHolder, tvError, json.getString("msg"));
                } else {
                    // 用户存在跳转
                    errorHolder.setVisibility(View.INVISIBLE);
                    // A missing data object or uid throws a JSONException, which the catch below
                    // reports through HandleException.showWrong.
                    String uid = json.getJSONObject("data").getString("uid");
                    ((MTPPassportRootAty)root).jumpFindPasswordChooseWayFragment(account, uid);
                }
            } else {
                log.d("network::connect failure.");
                ((MTPPassportRootAty)root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            HandleException.showWrong(root, e.toString());
        }
        loadingDialog.hide();
    }

    /**
     * 检测账户是否存在
     */
    private void checkAccountExist() {
        // Sends rid and acc as JSON, signed by SignMaker with mode 1, as a GET request. Because
        // this fragment is the HttpResponseHandler, the reply comes back to onResponse.
        String regUrl = HttpContants.getUrl(HttpContants.CHECK_USER_NAME);
        log.d("onClick::check_username->url: " + regUrl);
        loadingDialog.show();

        JSONObject data = new JSONObject();
        try {
            data.put("rid", ((MTPPassportRootAty) root).getUserInfo().getRid());
            data.put("acc", account);
        } catch (JSONException e) {
            // A failed put is only logged, and the request still goes out with whatever fields
            // were added.
            log.d(e);
        }

        String url = SignMaker.getSignUrl(data, regUrl, 1);
        log.i("network::send " + url);
        HttpUtil.get(url, this);
    }

    /**
     * 去除用户名框中的空格
     */
    public TextWatcher textWatcherNoBlankRule = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Strips spaces by splitting on " " and joining the pieces. Calling setText fires this
            // watcher again, but the new text has no spaces, so it stops there. For example,
            // typing a space after "abc" gives start=3; the text becomes "abc" and the cursor is
            // set to 3.
            if (s.toString().contains(" ")) {
                String[] parts = s.toString().split(" ");
                String noBlank = "";
                for (int index = 0; index < parts.length; index++) {
                    noBlank += parts[index];
                }
                etAccount.setText(noBlank);
                etAccount.setSelection(start);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable edt) {
        }
    };
}
