package com.peltevan.mtsdk;

import android.app.Activity;

import com.peltevan.utils.Utils;

/**
 * Takes the screenshot for the share page when a game engine asks for it on its own thread.
 */
public class ScreenShootListener {
    public static void doScreenShoot(Activity activity) {
        SharePictureActivity.setImageByShotScreenThread(Utils.takeScreenShot(activity));
    }
}
