package com.peltevan.mtsdk;

import android.content.Context;
import android.widget.Toast;

import com.peltevan.utils.SuspensionWindow;

/**
 * The hint the older FloatButton shows in screenshot mode.
 */
public class ScreenShotTips {
    private final Context context;

    public ScreenShotTips(Context context, SuspensionWindow window) {
        this.context = context;
    }

    public void show() {
        Toast.makeText(context, "Screenshot mode", Toast.LENGTH_SHORT).show();
    }
}
