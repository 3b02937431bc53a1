package cn.peltevan.yesdk.controllers.callback;

import cn.peltevan.yesdk.controllers.entity.PayInfo;

/**
 * What the game is told; it sets its implementation with YeSDK.setYeSDKCallback.
 */
public interface YeSDKCallback {
	void onInitSuccess();
	void onInitFailure();
	void onLoginSuccess();
	void onLoginFailure();
	void onLogoutSuccess();
	void onPaySuccess(PayInfo payInfo);
	void onPayCancel(PayInfo payInfo);
	void onPayFailure(PayInfo payInfo);
}
