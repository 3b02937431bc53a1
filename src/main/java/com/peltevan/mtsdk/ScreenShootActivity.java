package com.peltevan.mtsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.utils.DrawPath;

/**
 * The mosaic editor for the screenshot that the share page hands it in {@link #screenshoot}:
 * color1 paints mosaic, color2..4 paint red, yellow and black; btnErase wipes, btnRevoke takes
 * back; but_ok hands the edited picture back to the share page, but_back leaves it as it was.
 */
public class ScreenShootActivity extends Activity implements View.OnClickListener {
    public static Bitmap screenshoot;

    private static final int[] PENS = {0, Color.RED, Color.YELLOW, Color.BLACK};
    private MosaicView mosaicView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResUtil.init(this);
        setContentView(ResUtil.getLayout("mtp_float_screen_shoot"));
        mosaicView = findViewById(ResUtil.getId("mosaicView"));
        if (screenshoot == null) {
            finish();
            return;
        }
        mosaicView.setPicture(screenshoot);
        for (String id : new String[]{"but_back", "but_ok", "btnErase", "btnRevoke", "color1", "color2", "color3", "color4"}) {
            findViewById(ResUtil.getId(id)).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResUtil.getId("btnErase")) {
            mosaicView.erase();
        } else if (id == ResUtil.getId("btnRevoke")) {
            mosaicView.revoke();
        } else if (id == ResUtil.getId("but_ok")) {
            Bitmap edited = mosaicView.getResult();
            MosaicView.saveImageToGallery(this, edited);
            if (SharePictureActivity.self != null) {
                SharePictureActivity.self.setScreenshot(edited, MosaicView.savedPath);
            }
            finish();
        } else if (id == ResUtil.getId("but_back")) {
            finish();
        } else {
            for (int i = 0; i < PENS.length; i++) {
                if (id == ResUtil.getId("color" + (i + 1))) {
                    mosaicView.setPen(i == 0 ? DrawPath.TYPE.GRID : DrawPath.TYPE.COLOR, PENS[i]);
                }
            }
        }
    }
}
