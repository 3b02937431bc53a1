/*
 * Turns the raw request outcome into a typed result. RealNameConvert parses the response body, and
 * its code decides between success and failure. A transport failure passes straight through as
 * onNetError.
 */
package com.peltevan.mtsdk.realname.repository;

import com.peltevan.mtsdk.realname.NetResponseBean;
import com.peltevan.mtsdk.realname.RealNameConvert;
import com.peltevan.mtsdk.realname.UserRealNameBean;
import com.peltevan.mtsdk.realname.request.NetCallBack;
import com.peltevan.mtsdk.realname.request.RealNameRequest;

public class UserRealnameRepositoryImpl implements UserRealnameRepository {

    private RealNameRequest mRealNameRequest;
    private RealNameConvert mRealNameConvert;

    public UserRealnameRepositoryImpl(RealNameRequest realNameRequest) {
        this.mRealNameRequest = realNameRequest;
        mRealNameConvert = new RealNameConvert();
    }

    @Override
    public void realNameCheck(String userName, String userCardId, final CallBack<UserRealNameBean> callback) {
        mRealNameRequest.realNameCheck(userName, userCardId, new NetCallBack() {
            @Override
            public void onResponse(String response) {
                NetResponseBean<UserRealNameBean> bean = mRealNameConvert.parseUserRealName(response);
                // Code 0 means the server accepted the data; any other code sends the server's
                // errorInfo text to onFail.
                if (bean.code == 0) {
                    // No bean is forwarded; the presenter's onSuccess does not read its argument.
                    callback.onSuccess(null);
                } else {
                    callback.onFail(bean.errorInfo);
                }
            }

            @Override
            public void onNetError() {
                // Only reached when the request layer rejected the HTTP status, since the body is
                // never parsed on this path.
                callback.onNetError();

            }
        });
    }
}
