/*
 * Sends a name and card id for a real-name check and reports the raw outcome through NetCallBack.
 */
package com.peltevan.mtsdk.realname.request;

public interface RealNameRequest {
    void realNameCheck(String userName, String userCardId, NetCallBack callBack);
}
