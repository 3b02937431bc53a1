/*
 * Writes all SDK log output to logcat under the tag "MTSDK" through one shared instance.
 */
package com.peltevan.mtsdk.common.log;

import android.util.Log;

/**
 * The SDK's logger: every line goes to logcat under one tag.
 */
public class MTPLog {
    private static final String TAG = "MTSDK";
    private static MTPLog instance;

    public static MTPLog getInstance() {
        // Created on first use rather than at class load.
        if (instance == null) {
            instance = new MTPLog();
        }
        return instance;
    }

    public void i(String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.i(TAG, String.valueOf(msg));
    }

    public void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public void d(Exception e) {
        // Passing the exception as the last argument makes logcat print its stack trace after the
        // message.
        Log.d(TAG, String.valueOf(e), e);
    }

    public void e(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
