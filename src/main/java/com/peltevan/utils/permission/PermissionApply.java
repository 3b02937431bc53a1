/*
 * Checks both storage permissions and, when either is missing, requests them through the fragment
 * tagged LifeAttchManager.TAG if the activity has one, else through the activity itself. The
 * callback is kept until the matching result is passed to onRequestPermissionsResult, which calls
 * it once and then forgets it.
 */
package com.peltevan.utils.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;

import com.peltevan.utils.actlifelistener.LifeAttchManager;

/**
 * Asks for the storage permissions. The request goes through LifeAttchManager's fragment, whose
 * result the caller passes back to onRequestPermissionsResult.
 */
public class PermissionApply {
    private static final int REQUEST_SD_CARD = 0x5d;
    private static final String[] SD_CARD = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public interface OnPermissResponse {
        void onPermissionSuccess();

        void onPermissionFail();
    }

    private final Activity activity;
    private OnPermissResponse response;

    public PermissionApply(Activity activity) {
        this.activity = activity;
    }

    public void requestSDCardPermission(OnPermissResponse response) {
        boolean granted = true;
        for (String permission : SD_CARD) {
            // Below Android 6 (M) permissions are granted at install, so each counts as granted
            // there, and checkSelfPermission is only reached from M on.
            granted &= Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            response.onPermissionSuccess();
            return;
        }
        this.response = response;
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(LifeAttchManager.TAG);
        if (fragment != null) {
            fragment.requestPermissions(SD_CARD, REQUEST_SD_CARD);
        } else {
            activity.requestPermissions(SD_CARD, REQUEST_SD_CARD);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with another request code, or arriving when no request is pending, are ignored,
        // so a second result for the same request finds response null.
        if (requestCode != REQUEST_SD_CARD || response == null) {
            return;
        }
        OnPermissResponse pending = response;
        response = null;
        // An empty result array, as Android gives when the request is interrupted, counts as a
        // failure.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            pending.onPermissionSuccess();
        } else {
            pending.onPermissionFail();
        }
    }
}
