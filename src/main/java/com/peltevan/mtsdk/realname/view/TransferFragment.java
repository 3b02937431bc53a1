/*
 * A step with no layout that shows the real-name notice dialog once and routes its two buttons.
 * Confirm moves the host activity to the fill fragment. Cancel restores the float button, fires
 * the SDK login callback and finishes the activity. The dialog is built in onFragmentCreateView,
 * which returns null, and it is shown from onFragmentResume.
 */
package com.peltevan.mtsdk.realname.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltevan.mtsdk.MTSDK;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.mtsdk.realname.view.util.RealNameDialog;

public class TransferFragment extends BaseViewFragment {
    private RealNameDialog mRealNameDialog;
    /**
     * Keeps later resumes, for example after returning from background, from showing the dialog
     * again.
     */
    boolean isShow = false;
    @Override
    protected void initData() {

    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {

    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // touchOutside is false, so only the dialog's buttons can close it.
        mRealNameDialog = new RealNameDialog(root, MtConfig.realNameNotice,false);
        return null;
    }

    @Override
    protected void onFragmentPause() {

    }

    @Override
    protected void onFragmentResume() {
        if (!isShow){
            isShow = true;
            // The listener is passed with show, so the dialog's buttons have a handler before they
            // can be pressed.
            mRealNameDialog.show(new RealNameDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    ((MTPPassportRootAty)root).jumpRealNameFillFragment();
                }

                @Override
                public void doCancel() {
                    MtCore.instance().setFloatButton(MtConfig.isShowFloat);

                    MTSDK._callback.onLogin(0,MtConfig.mtUserInfo.getLk());
                    getActivity().finish();
                }
            });
        }
    }

    @Override
    protected void onFragmentClick(View v) {

    }

}
