/*
 * Base for real-name fragments. It gives them a loading dialog and a one-button network error
 * dialog, both built on the host activity root. Each dialog is kept in a field, so repeated calls
 * reuse or replace it and never stack a second copy.
 */
package com.peltevan.mtsdk.realname.view;

import android.app.Dialog;
import android.text.TextUtils;

import com.peltevan.mtsdk.Hug;
import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.passport.ui.MTPDialog;

public abstract class BaseViewFragment extends BaseFragment implements IView {

    protected Dialog mLoadingDialog;
    private String netErrorTip;
    private String btnTextYes;
    private MTPDialog mtpDialog = null;



    @Override
    public void showLoading() {
        // The dialog is created lazily and never shown twice, so several showLoading calls before
        // hideLoading still show a single dialog.
        if (mLoadingDialog == null) {
            mLoadingDialog = Hug.createLoadingDialog(root);
        }
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    @Override
    public void hideLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            // Dropping the reference means the next showLoading builds a fresh dialog.
            mLoadingDialog = null;
        }
    }

    @Override
    public void showNetError() {
        // Both texts are loaded from resources on the first error and reused from the fields
        // afterwards.
        if (TextUtils.isEmpty(netErrorTip)){

            netErrorTip = root.getString(ResUtil.getString("tips_network_connection_failure"));
            btnTextYes = root.getString(ResUtil.getString("tips_common_confirm_sure_but_text"));
        }
        showDialog(netErrorTip,btnTextYes);
    }


    /**
     * 显示插入式的dialog
     */
    public void showDialog(String contentStr, String btnText) {
        // Any dialog this fragment still has open is dismissed first, so at most one of them is
        // visible.
        if (mtpDialog != null) {
            mtpDialog.dismiss();
            mtpDialog = null;
        }
        mtpDialog = new MTPDialog(root, contentStr, btnText, false);
        mtpDialog.show();
        // The listener is attached after show, and confirm only dismisses the dialog without any
        // further action.
        mtpDialog.setClickListener(new MTPDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {

                mtpDialog.dismiss();
            }
        });

    }


}
