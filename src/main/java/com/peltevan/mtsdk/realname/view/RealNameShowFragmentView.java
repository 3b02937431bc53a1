/*
 * Displays the real name and card id stored in MtConfig.realName, which the presenter writes after
 * a successful check. The screen is read-only and offers only back and close. The values are read
 * once in initData while the view is being created, and onFragmentResume does nothing, so later
 * changes to MtConfig do not show until the view is built again.
 */
package com.peltevan.mtsdk.realname.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.utils.MTClickListener;

public class RealNameShowFragmentView extends BaseFragment {
    private TextView mUserName;
    private TextView mCardId;

    private String userName;
    private String cardId;
    /**
     * Back goes through the host's goBack, and close finishes the activity. Both require an
     * attached root and a resumed fragment, so taps while paused or detached do nothing.
     */
    private MTClickListener onBackEvt = new MTClickListener() {

        @Override
        public void onMTClick(View v) {
            if (root == null)
                return;
            if (mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).goBack();//fragment back
            }
        }
    };
    private MTClickListener onCloseEvt = new MTClickListener() {

        @Override
        public void onMTClick(View v) {
            if (root == null) {
                return;
            }
            if (mFragmentStatus == STATUS_ONRESUME) {
                root.finish();//aty close
            }
        }
    };

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_realname_show"), container, false);
        initView(view);
        initData();
        initEvent();
        return view;
    }

    private void initView(View view) {
        // The page fills the parent in both directions, matching the fill form's layout params.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);
        // The title reuses the fill screen's title string resource, and the host must be
        // MTPUsercenterRootAty for this cast to work.
        RelativeLayout titleLayout = view.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
        titleLayout.addView(((MTPUsercenterRootAty) root).setBoxTitle("mtp_realname_fill_success_title", view.getContext()));
        mUserName = view.findViewById(ResUtil.getId("mUserName"));
        mCardId = view.findViewById(ResUtil.getId("mCardId"));
        // These id names come from the base class, so the layout must contain views with those
        // ids.
        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
    }

    @Override
    protected void initData() {

        // The values are read from shared state at view creation and are not refreshed when the
        // fragment resumes.
        userName = MtConfig.realName.userName;
        cardId = MtConfig.realName.cardId;
        // If no name is stored, the name is shown empty; the card id is shown as stored.
        if(TextUtils.isEmpty(userName)){
            userName = "";
        }
        mUserName.setText(userName);
        mCardId.setText(cardId);
    }

    /**
     * Back and close are wired in initView, and no other view gets a listener, so onFragmentClick
     * has nothing to handle.
     */
    @Override
    protected void initEvent() {
    }

    @Override
    protected void onFragmentPause() {

    }

    @Override
    protected void onFragmentResume() {

    }

    @Override
    protected void onFragmentClick(View v) {
    }

}
