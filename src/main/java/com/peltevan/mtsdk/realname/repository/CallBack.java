/*
 * Carries the result of a repository call: parsed data on success, the server's error text on
 * rejection, or a bare network error signal.
 */
package com.peltevan.mtsdk.realname.repository;

public interface CallBack<T> {
    void onSuccess(T data);

    void onFail(String err);

    void onNetError();
}
