/*
 * Shows a centred dialog with the account-upgrade tip and, on confirm, opens the registration
 * screen with a "bind" flag set to true. The inflated dialog is placed in a full-screen
 * RelativeLayout that the fragment keeps, and that wrapper is what the fragment returns as its
 * view. initView must run before initData and initEvent, because both use the views it looks up.
 */
package com.peltevan.mtsdk.passport.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;

public class MTPAccountUpdateFragment extends BaseFragment {

    private MTPLog log = MTPLog.getInstance();

    private RelativeLayout outSideLayout;
    private Button but_confirm;
    private TextView tv_content;

    @Override
    protected void initData() {
        tv_content.setText(getString(ResUtil.getString("tips_dialog_account_upgrade")));
        but_confirm.setText(getString(ResUtil.getString("mtp_bind_upgrade_text")));
    }

    @Override
    protected void initEvent() {
        // The content text gets the listener too, but onFragmentClick acts only on the confirm
        // button's id.
        tv_content.setOnClickListener(this);
        but_confirm.setOnClickListener(this);
    }

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        log.d("onCreate");
    }

    @Nullable
    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log.d("onCreateView");
        View view = inflater.inflate(ResUtil.getLayout("mtp_common_dialog"), container, false);
        initView(view);
        initData();
        initEvent();
        // The caller receives the full-screen wrapper; the inflated dialog is only its centred
        // child.
        return outSideLayout;
    }

    private void initView(View view) {
        // The wrapper is created once per fragment instance and kept. Each call replaces its
        // child with the newly inflated dialog, centred.
        if (outSideLayout == null) {
            outSideLayout = new RelativeLayout(root);
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            outSideLayout.setLayoutParams(lps);
        }
        outSideLayout.removeAllViews();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        outSideLayout.addView(view, lp);
        tv_content = view.findViewById(ResUtil.getId("tv_content"));
        but_confirm = view.findViewById(ResUtil.getId("but_confirm"));
        // The confirm listener is registered here and again in initEvent, both times with this
        // fragment.
        but_confirm.setOnClickListener(this);
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentResume() {
        log.d("onResume");
    }

    @Override
    protected void onFragmentClick(View view) {
        // Only the confirm button id leads anywhere: it passes a bundle with bind set to true to
        // jumpRegFragment.
        if (view.getId() == ResUtil.getId("but_confirm")) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("bind", true);
            ((MTPPassportRootAty) root).jumpRegFragment(bundle);
        }
    }
}
