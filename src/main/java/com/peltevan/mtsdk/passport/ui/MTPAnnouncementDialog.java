/*
 * A dialog that shows one text and reports a press of its confirm button or its close area to a
 * single listener. The layout is inflated in onCreate, so the views exist only once the dialog is
 * first shown. The dialog never dismisses itself on a click, so the listener must dismiss it if it
 * should close.
 */
package com.peltevan.mtsdk.passport.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;

/**
 * The game's announcement from INIT; the confirm button and the close mark both call doConfirm.
 */
public class MTPAnnouncementDialog extends Dialog {
    public interface ClickListenerInterface {
        void doConfirm();
    }

    private final String text;
    /**
     * May stay null, in which case clicks do nothing. It is read at click time, so it can be set
     * before or after show.
     */
    private ClickListenerInterface clickListener;

    public MTPAnnouncementDialog(Context context, String text, boolean touchOutside) {
        // If the style name is missing, getStyle returns 0 and Dialog uses the context's default
        // dialog theme.
        super(context, ResUtil.getStyle(context, "mtp_dialog_style"));
        this.text = text;
        // When false, a tap outside leaves the dialog open. A back press can still cancel it.
        setCanceledOnTouchOutside(touchOutside);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayout(getContext(), "mtp_common_announcement"));
        ((TextView) findViewById(ResUtil.getId(getContext(), "tv_content"))).setText(text);
        // One listener serves both buttons, so the caller cannot tell close from confirm.
        View.OnClickListener confirm = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.doConfirm();
                }
            }
        };
        findViewById(ResUtil.getId(getContext(), "but_confirm")).setOnClickListener(confirm);
        // Closing goes through doConfirm too. Without a listener, this area does not close the
        // dialog.
        findViewById(ResUtil.getId(getContext(), "rl_close")).setOnClickListener(confirm);
    }

    public void setClickListener(ClickListenerInterface clickListener) {
        this.clickListener = clickListener;
    }
}
