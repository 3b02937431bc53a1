/*
 * Shows one of three text pages inside the user center activity: a protocol text or one of two
 * reasons, chosen by the "showType" argument. On view creation the layout is inflated, the
 * matching box title is added to the title container and back and close listeners are attached;
 * initData then fills the text view, and it runs again on every resume. If setup throws, the error
 * is shown, the activity goes back and no view is returned; with no root a RuntimeException is
 * thrown instead.
 */
package com.peltevan.mtsdk.member.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.utils.HandleException;
import com.peltevan.utils.MTClickListener;

public class MTPProtocolFragment extends BaseFragment {

    private MTPLog log = MTPLog.getInstance();
    // selects the box title: 0 user center protocol, 1 and 2 real-name reasons
    private int showType = 0;

    private TextView tvProtocol;

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        log.d("onCreate");
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;
        try {
            log.d("onCreateView");
            view = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_protocol"), container, false);

            initView(view);
            initData();
            initEvent();
        } catch (Exception e) {
            e.printStackTrace();
            if (root != null) {
                HandleException.showWrong(root, e.toString());
                ((MTPUsercenterRootAty) root).goBack();
                // Returning null leaves this fragment with no view while the activity has already
                // stepped back.
                view = null;
            } else {
                throw new RuntimeException();
            }
        }
        return view;
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentResume() {
        // Relies on onFragmentCreateView having run first, since tvProtocol is only assigned in
        // initView.
        initData();
    }

    @Override
    protected void onFragmentClick(View view) {
    }

    private void initView(View view) {
        Bundle receiveArgs = getArguments();
        if (receiveArgs != null) {
            // Bundle.getInt returns 0 for a missing key, so arguments without "showType" fall back
            // to the protocol page.
            showType = receiveArgs.getInt("showType");
        }

        // Makes the inflated root fill its parent regardless of the inflater's parameters.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);


        // Any showType other than 0, 1 or 2 adds no title here, and initData then leaves the text
        // unset.
        if (showType == 1) {
            ((RelativeLayout) view.findViewById(ResUtil.getId(
                    MTPUsercenterRootAty.boxTitleCenterAreaContainerResName)))
                    .addView(((MTPUsercenterRootAty)root).setBoxTitle("mtp_realname_reason_title",view.getContext()));
        } else if (showType == 0) {
            ((RelativeLayout) view.findViewById(ResUtil.getId(
                    MTPUsercenterRootAty.boxTitleCenterAreaContainerResName)))
                    .addView(((MTPUsercenterRootAty)root).setBoxTitle("mtp_content_title_user_center_protocol",view.getContext()));
        } else if (showType == 2) {
            ((RelativeLayout) view.findViewById(ResUtil.getId(
                    MTPUsercenterRootAty.boxTitleCenterAreaContainerResName)))
                    .addView(((MTPUsercenterRootAty)root).setBoxTitle("mtp_realname_reason2_title",view.getContext()));
        }
        tvProtocol = view.findViewById(ResUtil.getId("tv_protocol"));

        view.findViewById(ResUtil.getId(componentBackName))
                .setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName))
                .setOnClickListener(onCloseEvt);

    }

    @Override
    protected void initData() {
        // Array order matches showType, so for example showType 2 reads
        // "mtp_realname_reason2_content".
        String[] contents = {"mtp_user_center_protocol_content", "mtp_realname_reason_content", "mtp_realname_reason2_content"};
        // The range check keeps an unexpected showType from throwing
        // ArrayIndexOutOfBoundsException.
        if (showType >= 0 && showType < contents.length) {
            tvProtocol.setText(ResUtil.getString(contents[showType]));
        }
    }

    @Override
    protected void initEvent() {
    }

    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View view) {
            // Clicks arriving while the fragment is not resumed are ignored, so back is never sent
            // twice or to a paused page.
            if (null != root && mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    };

    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View view) {
            // Close finishes the whole activity, unlike back, which only steps back within it.
            if (null != root && mFragmentStatus == STATUS_ONRESUME) {
                root.finish();
            }
        }
    };

}
