package com.peltevan.mtsdk.member.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltevan.mtsdk.common.ui.BaseFragment;

/**
 * The pay channel page.
 */
public class MTPChargeChannelFragment extends BaseFragment {
    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    @Override
    protected void onFragmentResume() {
    }

    @Override
    protected void onFragmentPause() {
    }

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
    }

    @Override
    protected void onFragmentClick(View v) {
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initEvent() {
    }
}
