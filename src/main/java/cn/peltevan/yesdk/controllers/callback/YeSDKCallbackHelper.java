/*
 * Passes each result of the channel plug-in to the game's callback, which is looked up again on
 * every call and skipped when null; the two init results also record the init state on YeSDK
 * first.
 */
package cn.peltevan.yesdk.controllers.callback;

import cn.peltevan.yesdk.YeSDK;
import cn.peltevan.yesdk.controllers.entity.PayInfo;

/**
 * Hands each result of the channel plug-in to the game's YeSDKCallback, when the game set one.
 */
public class YeSDKCallbackHelper {
	private static YeSDKCallback callback() {
		return YeSDK.getInstance().getYeSDKCallback();
	}

	public static void InitSuccess() {
		// The flag is set before the game is told, so code in onInitSuccess already sees the SDK
		// marked as inited.
		YeSDK.getInstance().setInit(true);
		if (callback() != null) callback().onInitSuccess();
	}

	public static void InitFailure() {
		YeSDK.getInstance().setInit(false);
		if (callback() != null) callback().onInitFailure();
	}

	public static void LoginSuccess() {
		if (callback() != null) callback().onLoginSuccess();
	}

	public static void LoginFailure() {
		if (callback() != null) callback().onLoginFailure();
	}

	public static void LogoutSuccess() {
		if (callback() != null) callback().onLogoutSuccess();
	}

	public static void PaySuccess(PayInfo payInfo) {
		if (callback() != null) callback().onPaySuccess(payInfo);
	}

	public static void PayCancel(PayInfo payInfo) {
		if (callback() != null) callback().onPayCancel(payInfo);
	}

	public static void PayFailure(PayInfo payInfo) {
		if (callback() != null) callback().onPayFailure(payInfo);
	}
}
