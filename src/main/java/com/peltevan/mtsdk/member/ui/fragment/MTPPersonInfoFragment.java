/*
 * Shows the signed-in user's profile: avatar, account, sex, nickname and signature, all taken from
 * the host activity's user info. The box title is added once while the view is set up. initData
 * fills the fields when the view is created and again on each resume, so edits made elsewhere
 * appear on return. A failure during creation or refresh sends the user back instead of leaving
 * the page.
 */
package com.peltevan.mtsdk.member.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.utils.ImageLoader;
import com.peltevan.utils.MTClickListener;

/**
 * 个人信息片段
 */
public class MTPPersonInfoFragment extends BaseFragment {

    private MTPLog log = MTPLog.getInstance();

    private ImageView ivAvatar;
    private TextView tvAccount, tvSex, tvNick, tvSign;

    //region listener

    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Besides the resumed check, back acts only when the host reports this fragment as its
            // current one.
            if (root != null && mFragmentStatus == STATUS_ONRESUME && ((MTPUsercenterRootAty) root).getCurrentFragment() instanceof MTPPersonInfoFragment)
                ((MTPUsercenterRootAty) root).goBack();
        }
    };

    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Close finishes the whole host activity.
            if (root != null && mFragmentStatus == STATUS_ONRESUME) root.finish();
        }
    };

    //endregion

    private void initView(View view) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The inflated view fills its parent container.
        view.setLayoutParams(lp);

        ((RelativeLayout) view.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName)))
                .addView(((MTPUsercenterRootAty) this.root).setBoxTitle("mtp_content_title_user_center_person_info", view.getContext()));

        // initData fills these views, so they must be bound first.
        ivAvatar = view.findViewById(ResUtil.getId("iv_user_avatar"));
        tvAccount = view.findViewById(ResUtil.getId("tv_user_account"));
        tvSex = view.findViewById(ResUtil.getId("tv_user_sex"));
        tvNick = view.findViewById(ResUtil.getId("tv_user_nick_name"));
        tvSign = view.findViewById(ResUtil.getId("tv_user_signature"));

        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
    }

    //region handle lifecycle

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        log.d("onCreate");
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;

        try {
            log.d("onCreateView");

            // attachToRoot is false; the fragment framework attaches the returned view.
            view = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_person_info"), container, false);
            initView(view);
            // Must follow initView because it writes to the views bound there.
            initData();
            initEvent();
        } catch (Exception e) {
            e.printStackTrace();

            // Without a host activity nothing can navigate back, so the failure is rethrown.
            if (root == null) throw new RuntimeException();

            ((MTPUsercenterRootAty) root).goBack();

            // After navigating back, a null view is returned.
            view = null;
        }

        return view;
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentResume() {
        // The refresh is guarded so that a failure sends the user back instead of crashing the
        // resume.
        try {
            initData();
        } catch (Exception e) {
            e.printStackTrace();

            if (root == null) throw new RuntimeException();

            ((MTPUsercenterRootAty) root).goBack();
        }
    }

    @Override
    protected void onFragmentClick(View view) {

    }

    //endregion

    @Override
    protected void initData() {
        // A new ImageLoader is built on every call from the host context and a drawable resource
        // id.
        ImageLoader imageLoader = new ImageLoader(((MTPUsercenterRootAty) root).getContext(), ResUtil.getDrawable("moren"));

        // The avatar is loaded only for a non-empty URL; otherwise the image view keeps what it
        // already shows.
        if (!TextUtils.isEmpty(((MTPUsercenterRootAty) root).getGuluUserInfo().getHeadImageUrl()))
            imageLoader.disPlayImage(((MTPUsercenterRootAty) root).getGuluUserInfo().getHeadImageUrl(), ivAvatar);

        tvAccount.setText(((MTPUsercenterRootAty) root).getGuluUserInfo().getUsername());
        tvSex.setText(((MTPUsercenterRootAty) root).getGuluUserInfo().getSex(((MTPUsercenterRootAty) root).getContext()));

        String nickname = ((MTPUsercenterRootAty) root).getGuluUserInfo().getNickName(((MTPUsercenterRootAty) root).getContext());

        // Falls back to the account name. For example, an empty nickname with username "abc" shows
        // "abc".
        if (TextUtils.isEmpty(nickname)) nickname = ((MTPUsercenterRootAty) root).getGuluUserInfo().getUsername();

        tvNick.setText(nickname);
        tvSign.setText(((MTPUsercenterRootAty) root).getGuluUserInfo().getSign(((MTPUsercenterRootAty) root).getContext()));
    }

    /**
     * Nothing to register here; the back and close listeners are set in initView.
     */
    @Override
    protected void initEvent() {

    }
}
