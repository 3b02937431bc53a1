/*
 * Hosts the registration screen: a title bar with two toggle tabs that swap one child container
 * between phone registration and user-name registration. After the phone step, jumpPhoneRegFinish
 * puts MTPPhoneRegSetPasswordFragment in the same container, and that child calls back into
 * getBindStatus and bind once the account is created. The bind flag comes from the arguments and,
 * when set, shows a link for binding an existing account. bind sends the new account to the
 * guest-bind endpoint and, on success, logs the guest out and closes the activity.
 */
package com.peltevan.mtsdk.passport.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.SignMaker;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.MTClickListener;
import com.peltevan.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册根Fragment
 */
public class MTPRegisterFragment extends BaseFragment {

    /**
     * Tab ids kept in mCurrentTab; changeTab treats any other value as the phone tab.
     */
    private static final int TAB_PHONE = 0x0000;
    private static final int TAB_ACCOUNT = TAB_PHONE + 1;

    private MTPLog log = MTPLog.getInstance();

    /**
     * Each tab switch creates a fresh fragment that replaces the previous one, so these fields
     * point only at the latest instance.
     */
    private MTPPhoneRegFragment mPhoneRegFragment;
    private MTPUserNameRegFragment mUserRegFragment;
    private MTPPhoneRegSetPasswordFragment mPhoneRegStep2Fragment;

    private RelativeLayout rlBindTipsLayout;
    private TextView lbBindExistAcc;
    private ToggleButton butPhoneReg;
    private ToggleButton butUserReg;
    /**
     * Container id for the child fragments, resolved in onFragmentCreate before initView needs it.
     */
    private int switchViewId;
    private int mCurrentTab = TAB_PHONE;
    /**
     * Static, so every instance shares it; it is reset to false on create and set from the
     * arguments in initData. MTPPhoneRegSetPasswordFragment reads it through getBindStatus.
     */
    private static boolean isBind;

    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // With a null root the click does nothing.
            if(root!= null)
                ((MTPPassportRootAty)root).goBack();
        }
    };
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if(root!= null) {
                ((MTPPassportRootAty) root).setUserClose(true);
                root.finish();
            }
        }
    };

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        log.i("onCreate");
        // Resolved here because initView calls changeTab, which needs the container id.
        switchViewId = ResUtil.getId("rl_switch_reg_content");
        isBind = false;
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log.i("onCreateView");
        View view = inflater.inflate(ResUtil.getLayout("mtp_passport_fragment_reg_frame"), container, false);
        // initView must run before initData, which sets the tab toggles and the bind tips row that
        // initView looks up.
        initView(view);
        initData();
        initEvent();
        return view;
    }

    @Override
    protected void onFragmentPause() {
        log.i("onPause");
    }

    @Override
    protected void onFragmentResume() {
        // initView has already shown a tab; replacing it here would lose what was typed in it
        if (getChildFragmentManager().findFragmentById(switchViewId) == null) {
            changeTab();
        }
        log.i("onResume");
    }

    @Override
    protected void onFragmentClick(View view) {
        // Only the bind-existing-account link is handled here; the tab toggles get their own
        // listeners in initEvent.
        if (view.getId() == ResUtil.getId("tv_bind_exist_account")) {
            ((MTPPassportRootAty)root).jumpBindAccountFragment();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        log.i("onAttach");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        log.i("onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        log.i("onStart");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        log.i("onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        log.i("onDetach");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initView(View view) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);

        // 获取到标题栏容器
        RelativeLayout titleLayout = view.findViewById(ResUtil.getId("rl_title_center"));
        Context ctx = view.getContext();
        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tabView = inflater.inflate(ResUtil.getLayout("mtp_module_top_reg_tab"), null);
        titleLayout.addView(tabView);
        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);

        rlBindTipsLayout = view.findViewById(ResUtil.getId("rl_exist_acc_bind"));
        butPhoneReg = view.findViewById(ResUtil.getId("tb_phone_reg"));
        butUserReg = view.findViewById(ResUtil.getId("tb_user_name_reg"));
        lbBindExistAcc = view.findViewById(ResUtil.getId("tv_bind_exist_account"));
        // Shows the tab recorded in mCurrentTab right away; on first creation that is the phone
        // tab.
        changeTab();
    }

    @Override
    protected void initData() {
        defaultSelectedTab();
        Bundle receiveArgs = getArguments();
        if(receiveArgs != null) {
            // getBoolean gives false when the key is missing, so arguments without bind keep bind
            // mode off.
            isBind = receiveArgs.getBoolean("bind");
            log.i("register::bind->" + isBind);
        }

        // The link for binding an existing account is visible only in bind mode.
        if(isBind){
            rlBindTipsLayout.setVisibility(View.VISIBLE);
        }else
            rlBindTipsLayout.setVisibility(View.GONE);
    }

    @Override
    protected void initEvent() {
        lbBindExistAcc.setOnClickListener(this);
        // Each toggle sets both checked states itself, so only one tab looks selected, then swaps
        // the child fragment.
        butPhoneReg.setOnClickListener(new MTClickListener() {
            @Override
            public void onMTClick(View v) {
                butPhoneReg.setChecked(true);
                butUserReg.setChecked(false);
                changeTabPhoneReg();
            }
        });
        butUserReg.setOnClickListener(new MTClickListener() {
            @Override
            public void onMTClick(View v) {
                butUserReg.setChecked(true);
                butPhoneReg.setChecked(false);
                changeTabUserReg();
            }
        });
    }

    private void defaultSelectedTab(){
        butPhoneReg.setChecked(true);
        butUserReg.setChecked(false);
    }

    /**
     * Builds a new fragment every time, so anything typed in the previous phone tab is dropped.
     * commitAllowingStateLoss lets the swap run even after state was saved, at the cost of losing
     * the swap if that state is restored.
     */
    private void changeTabPhoneReg(){
        mCurrentTab = TAB_PHONE;
        mPhoneRegFragment = new MTPPhoneRegFragment();
        getChildFragmentManager().beginTransaction().replace(switchViewId, mPhoneRegFragment)
                .commitAllowingStateLoss();
    }

    private void changeTabUserReg(){
        mCurrentTab = TAB_ACCOUNT;
        mUserRegFragment = new MTPUserNameRegFragment();
        getChildFragmentManager().beginTransaction().replace(switchViewId, mUserRegFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Re-shows the tab recorded in mCurrentTab; unknown values fall back to phone registration.
     */
    private void changeTab(){
        switch (mCurrentTab){
            case TAB_PHONE:
                changeTabPhoneReg();
                break;
            case TAB_ACCOUNT:
                changeTabUserReg();
                break;
            default:
                changeTabPhoneReg();
                break;
        }
    }

    /**
     * 加载下一个fragment
     */
    public void jumpPhoneRegFinish(String phone, String code, boolean bind) {
        // The set-password step replaces the phone tab in the same container, so this fragment
        // becomes its parent, which it needs for getBindStatus and bind. No action argument is
        // passed, so the step registers rather than resets.
        mPhoneRegStep2Fragment = new MTPPhoneRegSetPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("account", phone);
        bundle.putString("code", code);
        bundle.putBoolean("bind", bind);
        mPhoneRegStep2Fragment.setArguments(bundle);

        getChildFragmentManager().beginTransaction().replace(switchViewId, mPhoneRegStep2Fragment).commitAllowingStateLoss();
    }

    /**
     * Read by the set-password child after a successful registration to choose binding over direct
     * login.
     */
    public boolean getBindStatus(){
        return isBind;
    }

    /**
     * Binds the account just registered to the current guest user: rid, lk, account, MD5 password
     * and pid go to the guest-bind endpoint, signed by SignMaker. Failures are reported in the
     * caller's error row and text view.
     */
    public void bind(final String acc, final String pwd, final LinearLayout errorHolder, final TextView tvError){
        String regUrl = HttpContants.getUrl(HttpContants.BIND_GUEST);
        log.d("onClick::bind_username_reg->url: " + regUrl);

        ((MTPPassportRootAty)root).getHugDialogObj().show();

        // A JSON error is only logged; the request is still sent.
        JSONObject data = new JSONObject();
        try {
            data.put("rid", ((MTPPassportRootAty)root).getUserInfo().getRid());
            data.put("lk", ((MTPPassportRootAty)root).getUserInfo().getLk());
            data.put("acc", acc);
            data.put("pwd", Utils.MD5(pwd));
            data.put("pid", ((MTPPassportRootAty)root).getPid());
        } catch (JSONException e) {
            log.d(e);
        }

        String url = SignMaker.getSignUrl(data, regUrl, 1);
        log.i("network::send " + regUrl);

        // Send bind request
        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                // the signed url carries the password hash, so only the base url is logged
                log.i("network::response,url: " + regUrl + ",httpCode:" + httpCode + ",response:" + response);
                // the window was closed while the request was pending, so no screen is left to answer on
                if (!isAdded()) {
                    return;
                }
                if (httpCode == 200) {
                    final JSONObject json = new JSONObject(response);
                    // Every nonzero code, listed or not, hides the dialog and shows the server's
                    // msg in the caller's error row.
                    int code = json.getInt("code");
                    switch (code) {
                        case 0:
                            // 绑定成功，保存账户信息，退出登录
                            errorHolder.setVisibility(View.INVISIBLE);

                            ((MTPPassportRootAty)root).showMTDialog(
                                    getString(ResUtil.getString("tips_common_title")),
                                    getString(ResUtil.getString("tips_content_bind_account_success")),
                                    getString(ResUtil.getString("tips_common_confirm_sure_but_text")),
                                    new Runnable() {
                                        // Confirming the success dialog clears the guest id, logs
                                        // out and saves the new account with its hashed password,
                                        // then closes the activity.
                                        @Override
                                        public void run() {
                                            //退出登录
                                            MtCore.instance().clearGUID();
                                            MtCore.instance().logout(0);
                                            String encodePwd = Utils.MD5(pwd);
                                            MtCore.instance().saveLoginAccount(((MTPPassportRootAty)root).getContext(), encodePwd, acc);
                                            MtConfig.mtUserInfo.setLt("0");

                                            ((MTPPassportRootAty)root).getHugDialogObj().hide();
                                            root.finish();
                                        }
                                    });
                            break;
                        case 91002:
                            ((MTPPassportRootAty)root).getHugDialogObj().hide();
                            ((MTPPassportRootAty)root).showError(errorHolder, tvError, json.getString("msg"));
                            break;
                        case 91003:
                            ((MTPPassportRootAty)root).getHugDialogObj().hide();
                            ((MTPPassportRootAty)root).showError(errorHolder, tvError, json.getString("msg"));
                            break;
                        case 91004:
                            ((MTPPassportRootAty)root).getHugDialogObj().hide();
                            ((MTPPassportRootAty)root).showError(errorHolder, tvError, json.getString("msg"));
                            break;
                        default:
                            ((MTPPassportRootAty)root).getHugDialogObj().hide();
                            ((MTPPassportRootAty)root).showError(errorHolder, tvError, json.getString("msg"));
                            break;
                    }
                }else {
                    ((MTPPassportRootAty)root).getHugDialogObj().hide();
                    // A non-200 status hides the dialog and shows a generic network failure dialog
                    // instead of using the error row.
                    log.d("network::connect failure.");
                    ((MTPPassportRootAty)root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                }
            }
        });
    }
}
