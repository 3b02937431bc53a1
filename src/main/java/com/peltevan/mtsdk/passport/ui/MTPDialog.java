/*
 * A dialog with one message and one button whose label the caller supplies. The layout is built in
 * onCreate, so the texts apply when the dialog is first shown. The button calls the listener's
 * doConfirm and nothing else, so the dialog stays open unless the listener dismisses it.
 */
package com.peltevan.mtsdk.passport.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;

/**
 * A message box with one button; the button calls the listener's doConfirm.
 */
public class MTPDialog extends Dialog {
    public interface ClickListenerInterface {
        void doConfirm();
    }

    private final String content;
    private final String buttonText;
    /**
     * Null by default. A click then has no effect at all.
     */
    private ClickListenerInterface clickListener;

    public MTPDialog(Context context, String content, String buttonText, boolean touchOutside) {
        // A missing style name gives id 0, which makes Dialog fall back to the context's default
        // dialog theme.
        super(context, ResUtil.getStyle(context, "mtp_dialog_style"));
        this.content = content;
        this.buttonText = buttonText;
        // Applies only to outside taps. The back key can still cancel the dialog.
        setCanceledOnTouchOutside(touchOutside);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayout(getContext(), "mtp_common_dialog"));
        ((TextView) findViewById(ResUtil.getId(getContext(), "tv_content"))).setText(content);
        Button confirm = findViewById(ResUtil.getId(getContext(), "but_confirm"));
        // Sets the label from the constructor every time the dialog is created, overriding any
        // text in the layout.
        confirm.setText(buttonText);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // Read at click time, so a listener set after show still receives the press.
                    clickListener.doConfirm();
                }
            }
        });
    }

    public void setClickListener(ClickListenerInterface clickListener) {
        this.clickListener = clickListener;
    }
}
