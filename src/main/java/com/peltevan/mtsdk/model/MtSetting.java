/*
 * Carries the settings a game passes at initialisation. Builder returns a fresh instance, and each
 * setter stores one value and returns the same object for chaining. Unset strings are null, and
 * showPay is false.
 */
package com.peltevan.mtsdk.model;

/**
 * What the game passes to MTSDK.init.
 */
public class MtSetting {
    private String appId;
    private String appKey;
    private String appChannel;
    private String gameVersion;
    private boolean showPay;
    /**
     * MtWxParamInfo is not Serializable, and neither is this class, so a MtSetting cannot go into
     * an Intent as a Serializable extra.
     */
    private MtWxParamInfo wxParamInfo;

    public static MtSetting Builder() {
        // No validation happens here or in the setters. A missing appId or appKey stays null.
        return new MtSetting();
    }

    public MtSetting setAppId(String appId) { this.appId = appId; return this; }
    public MtSetting setAppKey(String appKey) { this.appKey = appKey; return this; }
    public MtSetting setAppChannel(String appChannel) { this.appChannel = appChannel; return this; }
    public MtSetting setGameVersion(String gameVersion) { this.gameVersion = gameVersion; return this; }
    public MtSetting setShowPay(boolean showPay) { this.showPay = showPay; return this; }
    public MtSetting setWxParamInfo(MtWxParamInfo wxParamInfo) { this.wxParamInfo = wxParamInfo; return this; }
    public String getAppId() { return appId; }
    public String getAppKey() { return appKey; }
    public String getAppChannel() { return appChannel; }
    public String getGameVersion() { return gameVersion; }
    public boolean isShowPay() { return showPay; }
    public MtWxParamInfo getWxParamInfo() { return wxParamInfo; }

    @Override
    public String toString() {
        // Leaves out appKey and wxParamInfo, so logging a setting does not print them.
        return "MtSetting{appId=" + appId + ", appChannel=" + appChannel + ", gameVersion=" + gameVersion
                + ", showPay=" + showPay + "}";
    }
}
