/*
 * Defines the presenter side of the real-name form: one call submits the entered data, one
 * cancels, and FillRealNameCallBack is the listener type the implementation takes in its
 * constructor.
 */
package com.peltevan.mtsdk.realname.presenter;

public interface UserRealNamePresenter {

    void fillUserRealName();

    void cancelFillRealName();

    interface FillRealNameCallBack {
        void onFillSuccess();

        void onFillCancel();
    }
}
