/*
 * Builds the loading dialog with the SDK's dialog style and layout, and returns it unshown for the
 * caller to show and dismiss.
 */
package com.peltevan.mtsdk;

import android.app.Activity;
import android.app.Dialog;

import com.peltevan.mtsdk.common.ResUtil;

/**
 * The SDK's "please wait" dialog.
 */
public class Hug {
    public static Dialog createLoadingDialog(Activity activity) {
        Dialog dialog = new Dialog(activity, ResUtil.getStyle(activity, "mtp_dialog_style"));
        dialog.setContentView(ResUtil.getLayout(activity, "mtp_common_loading_dialog"));
        // Not cancelable, so the back key and outside taps cannot dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }
}
