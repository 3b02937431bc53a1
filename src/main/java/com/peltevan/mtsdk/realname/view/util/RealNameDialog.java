/*
 * A modal dialog that displays the notice text passed to the constructor, with Confirm and Cancel
 * buttons. Each button press goes to the ClickListenerInterface stored by show(listener), and then
 * the dialog is dismissed. Layout, theme and ids are looked up by name through ResUtil with the
 * given context. The views and handlers are built in onCreate, which runs on the first show.
 */
package com.peltevan.mtsdk.realname.view.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.utils.HandleException;

/**
 * 实名认证提示信息对话框
 */

public class RealNameDialog extends Dialog {
    private Button btnCancel,btnConfirm;
    private TextView mRealNameContent;
    private Context context;
    private String content;

    private ClickListenerInterface clickListenerInterface;

    public interface ClickListenerInterface {

        public void doCancel();

        public void doConfirm();

    }

    private boolean touchOutside;
    public RealNameDialog(Context context, String content,boolean touchOutside) {
        // The dialog theme is resolved by style name rather than by a resource constant.
        super(context, ResUtil.getStyle(context,"mtp_dialog_mask"));
        this.context = context;
        this.content = content;
        this.touchOutside = touchOutside;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(ResUtil.getLayout(context,"mtp_realname_dialog"), null);
        setContentView(view);
        // Order matters: setCanceledOnTouchOutside(true) switches cancelable back on, so with
        // touchOutside true both back and outside taps cancel; with false, only the buttons close
        // the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(touchOutside);

        mRealNameContent = view.findViewById(ResUtil.getId(context,"mRealNameContent"));

        btnConfirm = view.findViewById(ResUtil.getId(context,"btnConfirm"));
        btnCancel = view.findViewById(ResUtil.getId(context,"btnCancel"));

        // Empty or null content leaves the layout's default text in place and adds no scrolling.
        if (!TextUtils.isEmpty(content)) {
            mRealNameContent.setText(content);
            // ScrollingMovementMethod lets long notice text scroll inside the TextView instead of
            // being clipped.
            mRealNameContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        }
        btnConfirm.setOnClickListener(new clickListener());
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListenerInterface.doCancel();
                dismiss();
            }
        });
    }

    /**
     * The listener is stored before show(), and the handlers read this field at click time, so
     * calling this again with a new listener replaces the old one.
     */
    public void show(ClickListenerInterface clickListenerInterface){
        this.clickListenerInterface = clickListenerInterface;
        show();
    }
    private class clickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // An exception from a callback is printed and reported through HandleException to the
            // owner activity, and the dialog is then not dismissed.
            try {
                if (v == btnConfirm) {
                    clickListenerInterface.doConfirm();
                    dismiss();
                } else if (v == btnCancel) {
                    clickListenerInterface.doCancel();
                    dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
                HandleException.showWrong(getOwnerActivity(),e.toString());
            }
        }
    }

}
