/*
 * Logs a message under the "MTSDK" tag and shows a short toast only when getActivityDestoryed says
 * the activity is not null, finishing or destroyed.
 */
package com.peltevan.utils;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

/**
 * Reports an unexpected error to the log and, while the activity lives, to the user as a toast.
 */
public class HandleException {
    private static final String TAG = "MTSDK";

    public static void showWrong(Activity activity, String detail) {
        Log.e(TAG, "error: " + detail);
        if (!getActivityDestoryed(activity)) {
            Toast.makeText(activity, detail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both the log line and the toast carry the fixed text "error".
     */
    public static void showWrong(Activity activity) {
        showWrong(activity, "error");
    }

    /**
     * The toast shows only msg, while detail goes to the log alone.
     */
    public static void showSelfWrong(Activity activity, String msg, String detail) {
        Log.e(TAG, msg + ": " + detail);
        if (!getActivityDestoryed(activity)) {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean getActivityDestoryed(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
