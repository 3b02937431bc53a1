package com.peltevan.mtsdk;

import android.content.Context;
import android.widget.ImageView;

/**
 * The camera button of the screenshot mode; MtCore creates it with the floating window.
 */
public class CameraButton extends ImageView {
    public CameraButton(Context context) {
        super(context);
    }
}
