package cn.peltevan.plugin.gulu;

import android.content.Context;

import cn.peltevan.yesdk.YeSDKApplication;
import cn.peltevan.yesdk.controllers.base.YeSDKApplicationInterface;

import com.peltevan.mtsdk.MTSDK;

/**
 * The channel's application object: passes the application's start on to MTSDK's plug-in hooks.
 */
public class PluginApplication extends YeSDKApplicationInterface {
	@Override
	public String getVersion() {
		return "3.0.0";
	}

	@Override
	public void attachBaseContext(Context base) {
		MTSDK.getInstance().applicationAttachBaseContext(base);
	}

	@Override
	public void onCreate() {
		MTSDK.getInstance().applicationOncreate(YeSDKApplication.getInstance());
	}
}
