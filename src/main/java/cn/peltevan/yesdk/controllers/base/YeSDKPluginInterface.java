package cn.peltevan.yesdk.controllers.base;

import cn.peltevan.yesdk.controllers.entity.PayInfo;

/**
 * A channel plug-in: YeSDK passes the game's calls and activity lifecycle on to it.
 */
public abstract class YeSDKPluginInterface {
	abstract public void init();
	abstract public void login();
	abstract public void logout();
	abstract public void pay(PayInfo payInfo);
	public void onStart() {}
	public void onResume() {}
	public void onPause() {}
	public void onStop() {}
	public void onRestart() {}
	public void onDestroy() {}
}
