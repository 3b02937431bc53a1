package cn.peltevan.yesdk.controllers.base;

/**
 * YeSDK's log holder; BaseFunction keeps one, nothing writes to it yet.
 */
public class YeSDKLog {
}
