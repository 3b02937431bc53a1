/*
 * Loading and network-error display shared by the real-name screens; BaseViewFragment supplies all
 * three methods.
 */
package com.peltevan.mtsdk.realname.view;

public interface IView {
     void showLoading();

     void hideLoading();

     void showNetError();
}
