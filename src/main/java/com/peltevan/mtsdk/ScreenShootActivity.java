package com.peltevan.mtsdk;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * The mosaic editor for the screenshot that the share page hands it.
 */
public class ScreenShootActivity extends Activity {
    public static Bitmap screenshoot;
}
