package com.peltevan.mtsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The mosaic editor's canvas; saveImageToGallery keeps the picture that will be shared.
 */
public class MosaicView extends View {
    public static String savedPath;

    public MosaicView(Context context) {
        super(context);
    }

    public static void saveImageToGallery(Context context, Bitmap bitmap) {
        try {
            File file = new File(context.getExternalFilesDir(null), "screenshot.jpg");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            savedPath = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
