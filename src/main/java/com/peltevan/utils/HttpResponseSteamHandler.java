/*
 * Callback that receives a request's URL, its status, the unread response stream and a content
 * string.
 */
package com.peltevan.utils;

import java.io.InputStream;

import org.json.JSONException;

public interface HttpResponseSteamHandler {
    public void onResponse(String url, int code, InputStream resultSteam, String content) throws JSONException;
}
