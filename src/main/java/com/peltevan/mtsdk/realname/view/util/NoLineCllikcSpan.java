package com.peltevan.mtsdk.realname.view.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable part of a text, drawn without the usual underline; a tap goes to the listener.
 */
public class NoLineCllikcSpan extends ClickableSpan {
    private final View.OnClickListener listener;

    public NoLineCllikcSpan(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        listener.onClick(widget);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
