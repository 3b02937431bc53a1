package com.peltevan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows a picture from the network in an image view: the default picture first, the loaded one
 * when it arrives (if the view still waits for that URL).
 */
public class ImageLoader {
    private final int defaultResId;

    public ImageLoader(Context context, int defaultResId) {
        this.defaultResId = defaultResId;
    }

    public void disPlayImage(final String url, final ImageView imageView) {
        imageView.setImageResource(defaultResId);
        imageView.setTag(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null && url.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
