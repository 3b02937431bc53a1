/*
 * Callback that receives a request's URL, its HTTP status or error code, and the body as text.
 */
package com.peltevan.utils;

import org.json.JSONException;

public interface HttpResponseHandler {
    public void onResponse(String url, int code, String result) throws JSONException;
}
