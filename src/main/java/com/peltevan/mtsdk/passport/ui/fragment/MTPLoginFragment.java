/*
 * Login screen: account and password fields, a dropdown of saved accounts, and buttons for guest
 * login, registration and password recovery. onFragmentCreateView inflates the layout, then calls
 * initView to bind the views, initData to build the history list from SPUtil, and initEvent to
 * attach the listeners. onFragmentClick either toggles the history list or checks the fields and
 * calls MTPLogin. MTPLogin hashes the password and hands a signed URL to MtCore, whose success and
 * error callbacks hide the loading dialog. The dropdownClicked flag records whether the list is
 * open; touches on the page or the account field, and picking an entry, reset it.
 */
package com.peltevan.mtsdk.passport.ui.fragment;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.SPUtil;
import com.peltevan.mtsdk.common.SignMaker;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.core.interfaces.functions.Func1;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.utils.MTClickListener;
import com.peltevan.utils.Utils;

import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPLoginFragment extends BaseFragment {

    private MTPLog log = MTPLog.getInstance();

    private EditText etAccount;
    private EditText etPassword; //密码
    private TextView tvError; //错误文本
    private Button butLogin; //登录按钮
    private Button butGuestLogin; //游客登录
    private Button butReg; //注册按钮
    private LinearLayout errorHolder; //错误栏容器
    private ImageView ivDropdown; //历史列表展开按钮
    private LinearLayout linHistory; //历史列表
    /**
     * Static and shared between instances. initData loads it, and the dropdown toggle checks it so
     * that an empty history never opens an empty list.
     */
    private static Set<String> spHistory;

    private Pattern pattern;

    private Dialog loadingDialog;

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        log.d("onCreate");
        loadingDialog = ((MTPPassportRootAty) root).getHugDialogObj();
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log.d("onCreateView");
        View view = inflater.inflate(ResUtil.getLayout("mtp_passport_login"), container, false);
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
        // The flag flips on every dropdown click, but the list becomes visible only when the flag
        // is true and there is history. With no history, the first click sets the flag to true and
        // the list stays gone; the next click sets it back to false.
        if (view.getId() == ResUtil.getId("iv_dropdown")) {
            // 历史记录展开收起
            dropdownClicked = !dropdownClicked;
            if (dropdownClicked && spHistory != null && spHistory.size() > 0) {
                linHistory.setVisibility(View.VISIBLE);
            } else {
                linHistory.setVisibility(View.GONE);
            }
        } else {
            // Any other click closes the list first, so it never stays open over a page change or
            // a login attempt.
            linHistory.setVisibility(View.GONE);
            dropdownClicked = false;
            //登录按钮点击事件
            if (view.getId() == ResUtil.getId("but_login")) {
                String acc = etAccount.getText().toString().trim();
                String pwd = etPassword.getText().toString().trim();

                // Checks run in order: empty account, empty password, then an account shorter than
                // 6 characters. Only the first failing check is reported.
                if (TextUtils.isEmpty(acc)) {
                    ((MTPPassportRootAty) root).showError(errorHolder, tvError,
                            getString(ResUtil.getString("mpt_name_reg_acc_uninput_err_sign")));
                } else if (TextUtils.isEmpty(pwd)) {
                    ((MTPPassportRootAty) root).showError(errorHolder, tvError,
                            getString(ResUtil.getString("mtp_pwd_uninput_err_sign")));
                } else if (acc.length() < 6) {
                    ((MTPPassportRootAty) root).showError(errorHolder, tvError,
                            getString(ResUtil.getString("mtp_acc_input_wrong")));
                } else {
                    // The login type "0" is sent as the lt field and is also parsed to an int for
                    // MtCore.
                    MTPLogin(acc, pwd, "0");
                }
            } else if (view.getId() == ResUtil.getId("but_guest")) {
                //游客登录按钮点击事件
                ((MTPPassportRootAty) root).guestLogin();
            } else if (view.getId() == ResUtil.getId("but_reg")) {
                //注册按钮点击事件
                ((MTPPassportRootAty) root).jumpRegFragment();
            } else if (view.getId() == ResUtil.getId("tv_forget_pwd")) {
                //忘记密码
                ((MTPPassportRootAty) root).jumpFindPasswordFragment();
            }
        }

    }

    /**
     * 检测密码格式
     *
     * @param pwd 输入的密码
     * @return 密码格式正确，反之错误
     */
    private boolean checkPassword(String pwd) {

        // Accepts 6 to 20 characters that are not all digits, as judged by Utils.isNumeric. For
        // example, "123456" is rejected and "abc123" passes and hides the error bar.
        if (pwd.length() < 6 || pwd.length() > 20) {

            ((MTPPassportRootAty) root).showError(errorHolder, tvError,
                    getString(ResUtil.getString("ptp_pwd_input_wrong")));

            return false;
        } else {

            if (Utils.isNumeric(pwd)) {
                ((MTPPassportRootAty) root).showError(errorHolder, tvError,
                        getString(ResUtil.getString("ptp_pwd_input_wrong")));

                return false;
            }

            errorHolder.setVisibility(View.INVISIBLE);
        }

        return true;
    }

    /**
     * True while the history list is meant to be open. Every path that hides the list also sets
     * this to false, so the next dropdown click opens it again.
     */
    private boolean dropdownClicked = false; //点击下拉按钮

    private void initView(View view) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);

        view.findViewById(ResUtil.getId("tv_forget_pwd")).setOnClickListener(this);

        // A press or release anywhere on the page closes the history list. Returning false lets
        // the view's normal touch handling go on.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    linHistory.setVisibility(View.GONE);
                    dropdownClicked = false;
                }

                return false;
            }
        });

        etAccount = view.findViewById(ResUtil.getId("et_account"));
        etPassword = view.findViewById(ResUtil.getId("et_pwd"));
        tvError = view.findViewById(ResUtil.getId("tv_error_tips"));
        errorHolder = view.findViewById(ResUtil.getId("ll_error_holder"));
        butLogin = view.findViewById(ResUtil.getId("but_login"));
        butGuestLogin = view.findViewById(ResUtil.getId("but_guest"));
        butReg = view.findViewById(ResUtil.getId("but_reg"));
        linHistory = view.findViewById(ResUtil.getId("lin_history"));
        ivDropdown = view.findViewById(ResUtil.getId("iv_dropdown"));
    }

    @Override
    protected void initData() {
        //加载历史登录账号列表
        int paddingWidth = (int) getResources().getDimension(ResUtil.getDimen("mtp_edit_view_padding_left"));
        spHistory = SPUtil.getInstance().getAccounts(((MTPPassportRootAty) root).getContext());
        if (spHistory != null && spHistory.size() > 0) {
            // Each saved account becomes a clickable row. Tapping a row fills in the account,
            // clears the password, moves focus to the password field and closes the list.
            for (Iterator<String> item = spHistory.iterator(); item.hasNext(); ) {
                TextView tvHistoryItem = new TextView(((MTPPassportRootAty) root).getContext());
                tvHistoryItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tvHistoryItem.setPadding(paddingWidth, paddingWidth, 0, paddingWidth);
                tvHistoryItem.setText(String.valueOf(item.next()));
                tvHistoryItem.setClickable(true);
                tvHistoryItem.setOnClickListener(new MTClickListener() {
                    @Override
                    public void onMTClick(View view) {
                        etAccount.setText(((TextView) view).getText().toString());
                        etPassword.setText("");
                        etPassword.requestFocus();
                        linHistory.setVisibility(View.GONE);
                        dropdownClicked = false;
                    }
                });
                linHistory.addView(tvHistoryItem);
            }
        }
    }

    @Override
    protected void initEvent() {
        // Touching the account field closes the history list. Returning false lets the field still
        // take focus and handle editing.
        etAccount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                linHistory.setVisibility(View.GONE);
                dropdownClicked = false;
                return false;
            }
        });

        butLogin.setOnClickListener(this);
        butGuestLogin.setOnClickListener(this);
        butReg.setOnClickListener(this);
        ivDropdown.setOnClickListener(this);

        etAccount.addTextChangedListener(textWatcherNoBlankRule);
    }

    /**
     * 登录
     */
    private void MTPLogin(final String acc, String pwd, final String lt) {
        String loginUrl = HttpContants.getUrl(HttpContants.USER_LOGIN);
        // The password is sent only as its MD5 hash. The hash is final so the success callback can
        // save it along with the account.
        final String md5Pwd = Utils.MD5(pwd);

        log.d("onClick::login->url: " + loginUrl);
        loadingDialog.show();

        JSONObject data = new JSONObject();
        // The request carries rid, account, hashed password, app id, device id, channel and login
        // type; a failed put is only logged.
        try {
            data.put("rid", ((MTPPassportRootAty) root).getUserInfo().getRid());
            data.put("acc", acc);
            data.put("pwd", md5Pwd);
            data.put("pid", MtConfig.mtAppId);
            data.put("info", Utils.getDeviceId(root));
            data.put("channel", MtConfig.mtAppChannel);
            data.put("lt", lt);
        } catch (JSONException e) {
            log.d(e);
        }

        String url = SignMaker.getSignUrl(data, loginUrl, 1);
        // MtCore performs the login. The first callback is success: it hides the dialog, clears
        // the error and saves the account unless the session is a guest one. The second is
        // failure: it hides the dialog and shows errMsg only when it is not empty.
        MtCore.instance().login(getActivity(), url,
                Integer.valueOf(lt),
                new Func1<String, Void>() {
                    @Override
                    public Void call(String s) {
                        loadingDialog.hide();
                        errorHolder.setVisibility(View.INVISIBLE);
                        if (!MtCore.instance().isGuest()) {
                            MtCore.instance().saveLoginAccount(((MTPPassportRootAty) root).getContext(),
                                    md5Pwd, acc);
                        }
                        return null;
                    }

                }, new Func1<String, Void>() {
                    @Override
                    public Void call(String errMsg) {
                        loadingDialog.hide();
                        if (!TextUtils.isEmpty(errMsg)) {
                            ((MTPPassportRootAty) root).showError(errorHolder, tvError, errMsg);
                        }
                        return null;
                    }
                });
    }

    /**
     * 去除用户名框中的空格
     */
    public TextWatcher textWatcherNoBlankRule = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same space-stripping rule as the user-name field on the password-recovery screen:
            // split on " ", join the pieces, and put the cursor back at the edit position.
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
