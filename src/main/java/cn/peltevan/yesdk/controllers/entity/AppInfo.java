/*
 * Reads both values once, at construction: the version name from the package manager and
 * yesdk_extra from the application's properties.
 */
package cn.peltevan.yesdk.controllers.entity;

import android.content.Context;

import cn.peltevan.yesdk.YeSDKApplication;

/**
 * The game app: its version name, and the channel extra ("yesdk_extra" in YeSDK's properties).
 */
public class AppInfo {
	private String versionName = "";
	private String yesdkExtra = null;

	public AppInfo(Context context) {
		try {
			// If the lookup throws, versionName keeps its empty default.
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without an application instance, yesdkExtra stays null.
		if (YeSDKApplication.getInstance() != null) {
			yesdkExtra = YeSDKApplication.getInstance().getYesdkProperties().getProperty("yesdk_extra");
		}
	}

	public String getVersionName() { return versionName; }
	public String getYesdkExtra() { return yesdkExtra; }
}
