/*
 * Entry screen with three buttons: register, log in with a password, or play as a guest. Each
 * button forwards to the matching method on MTPPassportRootAty. onFragmentCreateView inflates the
 * layout, initView binds the buttons, and initEvent registers this fragment as their click
 * listener.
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

public class MTPNoAuthFragment extends BaseFragment {
    private MTPLog log = MTPLog.getInstance();

    private Button butReg;

    private Button butPassLogin;

    private Button butGuestLogin;

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        log.d("onCreate");
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log.d("onCreateView");
        View view = inflater.inflate(ResUtil.getLayout("mtp_passport_no_auth"), container, false);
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
        // Button IDs are resolved by name through ResUtil at run time. A click whose ID matches
        // none of the three does nothing.
        if (view.getId() == ResUtil.getId("but_reg")) {
            ((MTPPassportRootAty)root).jumpRegFragment();
        }  else if (view.getId() == ResUtil.getId("but_pass_login")) {
            ((MTPPassportRootAty)root).jumpLoginFragmentNoRefer();
        }  else if (view.getId() == ResUtil.getId("but_guest_login")) {
            ((MTPPassportRootAty)root).guestLogin();
        }
    }

    private void initView(View view) {
        // Gives the root view match-parent RelativeLayout parameters so it fills the space it is
        // placed in.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);
        butReg = view.findViewById(ResUtil.getId("but_reg"));
        butPassLogin = view.findViewById(ResUtil.getId("but_pass_login"));
        butGuestLogin = view.findViewById(ResUtil.getId("but_guest_login"));
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEvent() {
        // All three buttons share this fragment as their listener and are told apart only by view
        // ID.
        butReg.setOnClickListener(this);
        butPassLogin.setOnClickListener(this);
        butGuestLogin.setOnClickListener(this);
    }
}
