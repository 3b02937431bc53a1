/*
 * Shows the name and card id passed in through fragment arguments in two fields, and finishes the
 * login when confirm is tapped. onFragmentCreateView inflates the layout, then calls initView,
 * initData and initEvent in that order, because initData writes into the fields that initView
 * looks up. The confirm click sets the float button, reports the login to the SDK callback with
 * the current login key, and closes the host activity.
 */
package com.peltevan.mtsdk.realname.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.peltevan.mtsdk.MTSDK;
import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.model.MtConfig;

public class RealNameConfirmView extends BaseFragment {
    private Button mConfirm;
    private EditText mRealName;
    private EditText mRealCardId;

    private String userName;
    private String cardId;

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(ResUtil.getLayout("mtp_passport_realname_confirm"), container, false);
        initView(view);
        initData();
        initEvent();
        return view;
    }

    private void initView(View view) {
        mConfirm = view.findViewById(ResUtil.getId("mConfirm"));
        mRealName = view.findViewById(ResUtil.getId("mRealName"));
        mRealCardId = view.findViewById(ResUtil.getId("mRealCardId"));
    }

    @Override
    protected void initData() {
        Bundle receiveArgs = getArguments();
        if (receiveArgs != null) {
            // The argument keys are "realName" and "cardId", and a caller must use exactly these.
            // Without an arguments bundle, both fields keep whatever the layout put in them.
            userName = receiveArgs.getString("realName");
            cardId = receiveArgs.getString("cardId");
            // Only whether each value is empty is logged, never the value itself.
            Log.d("mtsdk", "realName:" + (TextUtils.isEmpty(userName) ? "empty" : "present"));
            Log.d("mtsdk", "cardId:" + (TextUtils.isEmpty(cardId) ? "empty" : "present"));

            mRealName.setText(userName);
            mRealCardId.setText(cardId);
        }
    }

    @Override
    protected void initEvent() {
        // The fragment itself is the listener; onFragmentClick filters for the confirm button's
        // id.
        mConfirm.setOnClickListener(this);
    }

    @Override
    protected void onFragmentPause() {

    }

    @Override
    protected void onFragmentResume() {

    }

    @Override
    protected void onFragmentClick(View v) {
        if (v.getId() == ResUtil.getId("mConfirm")) {
            // The float button state comes from MtConfig.isShowFloat and is set before the login
            // result goes out.
            MtCore.instance().setFloatButton(MtConfig.isShowFloat);
            // Result code 0 and the login key go to the SDK's static login callback; the activity
            // is finished only after that call returns.
            MTSDK._callback.onLogin(0, MtConfig.mtUserInfo.getLk());
            getActivity().finish();
        }
    }
}
