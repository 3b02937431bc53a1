/*
 * Shows the first passport screen, with buttons for login through app authorisation, login with
 * account and password, guest login, and a close area. onFragmentCreateView inflates the layout,
 * initView looks up the views, and initEvent registers this fragment as their click listener, so
 * taps are handled in onFragmentClick. That method matches the tapped view's id and hands the
 * choice to the hosting MTPPassportRootAty, reached through the inherited root field.
 */
package com.peltevan.mtsdk.passport.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;

public class MTPAuthFragment extends BaseFragment {

    private Button butAppAuth;
    private Button butPassLogin;
    private Button butGuestLogin;

    private MTPLog log=MTPLog.getInstance();
    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        log.d("onCreate");
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log.d("onCreateView");
        // With attachToRoot set to false, inflate returns the layout's own root view rather than
        // the container, and that view is what gets configured and returned.
        View view = inflater.inflate(ResUtil.getLayout("mtp_passport_auth"), container, false);

        //初始化视图
        initView(view);
        // initView must run before initEvent, because initEvent dereferences the three buttons
        // that initView looks up and would throw NullPointerException on nulls.
        initData();
        initEvent();
        return view;
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected  void onFragmentResume(){
    }
    @Override
    protected void onFragmentClick(View view) {
        // Ids are looked up by resource name through ResUtil on each tap. A view matching none of
        // the four names is ignored.
        if (view.getId() == ResUtil.getId("but_app_login")) {
            //通过应用授权登录
            ((MTPPassportRootAty) root).sendData2Gulugulu();
        } else if (view.getId() == ResUtil.getId("but_pass_login")) {
            //直接使用账户密码登录
            ((MTPPassportRootAty) root).jumpLoginFragmentNoRefer();
        } else if (view.getId() == ResUtil.getId("but_guest_login")) {
            //游客登录
            ((MTPPassportRootAty) root).guestLogin();
        } else if (view.getId() == ResUtil.getId("rl_close")) {
            ((MTPPassportRootAty) root).setUserClose(true);
            // The close flag is set on the host before finish(), so it is already in place when
            // the activity starts closing.
            root.finish();
        }
    }

    private void initView(View view) {
        // Replaces the layout's own params so that the inflated root fills its parent in both
        // directions.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        view.setLayoutParams(lp);

        butAppAuth = view.findViewById(ResUtil.getId("but_app_login"));
        butPassLogin = view.findViewById(ResUtil.getId("but_pass_login"));
        butGuestLogin = view.findViewById(ResUtil.getId("but_guest_login"));
        // The close area gets its listener here, while the three buttons get theirs in initEvent.
        view.findViewById(ResUtil.getId("rl_close")).setOnClickListener(this);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initEvent() {
        butAppAuth.setOnClickListener(this);
        butPassLogin.setOnClickListener(this);
        butGuestLogin.setOnClickListener(this);
    }
}
