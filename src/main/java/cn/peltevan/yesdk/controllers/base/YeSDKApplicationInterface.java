/*
 * Hooks a channel application class overrides; only getVersion is required, the rest do nothing.
 */
package cn.peltevan.yesdk.controllers.base;

import android.content.Context;

public abstract class YeSDKApplicationInterface {
	abstract public String getVersion();
	public void onCreate() {}
	public void onLowMemory() {}
	public void attachBaseContext(Context base) {}
	public void onTerminate() {}
}
