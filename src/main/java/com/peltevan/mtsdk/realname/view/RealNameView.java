/*
 * Everything the presenter needs from the form screen: reading the two inputs, showing errors and
 * loading, and moving on after a successful check.
 */
package com.peltevan.mtsdk.realname.view;

public interface RealNameView {


    void hideLoading();

    void showLoading();

    void showNetError();

    String getUserName();

    String getUserCardId();

    void showNameError(String error);

    void showCardIdError(String error);

    void jumpRealNameConfirmView();
}
