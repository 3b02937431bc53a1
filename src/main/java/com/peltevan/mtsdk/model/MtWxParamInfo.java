/*
 * Groups the three WeChat pay values for MtSetting.setWxParamInfo. It is built by chaining setters
 * on the instance that Builder returns, and unset values are null.
 */
package com.peltevan.mtsdk.model;

/**
 * WeChat pay parameters of the game.
 */
public class MtWxParamInfo {
    private String wxAppId;
    private String wxPayAppKey;
    private String wxPayPartnerId;

    public static MtWxParamInfo Builder() {
        // Each setter returns this, so Builder().setWxAppId(a).setWxPayAppKey(b) fills two fields
        // and leaves the third null.
        return new MtWxParamInfo();
    }

    public MtWxParamInfo setWxAppId(String wxAppId) { this.wxAppId = wxAppId; return this; }
    public MtWxParamInfo setWxPayAppKey(String wxPayAppKey) { this.wxPayAppKey = wxPayAppKey; return this; }
    public MtWxParamInfo setWxPayPartnerId(String wxPayPartnerId) { this.wxPayPartnerId = wxPayPartnerId; return this; }
    public String getWxAppId() { return wxAppId; }
    public String getWxPayAppKey() { return wxPayAppKey; }
    public String getWxPayPartnerId() { return wxPayPartnerId; }
}
