/*
 * Raw HTTP outcome of a request: the response body when the status was acceptable, otherwise a
 * network error signal.
 */
package com.peltevan.mtsdk.realname.request;

public interface NetCallBack {
    void onResponse(String response);

    void onNetError();
}
