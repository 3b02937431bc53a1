package cn.peltevan.plugin.gulu;

import cn.peltevan.yesdk.controllers.base.YeSDKApplicationInterface;

/**
 * Only required override of YeSDKApplicationInterface; the other lifecycle hooks keep their empty
 * defaults.
 */
public class PluginApplication extends YeSDKApplicationInterface {
	@Override
	public String getVersion() {
		return "3.0.0";
	}
}
