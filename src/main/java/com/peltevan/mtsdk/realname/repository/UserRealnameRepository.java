/*
 * Submits a name and card id for a real-name check and reports the outcome through a CallBack
 * instead of returning it.
 */
package com.peltevan.mtsdk.realname.repository;

import com.peltevan.mtsdk.realname.UserRealNameBean;

public interface UserRealnameRepository {
    void realNameCheck(String userName, String userCardId, CallBack<UserRealNameBean> callBack);
}
