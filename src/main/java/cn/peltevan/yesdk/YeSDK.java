package cn.peltevan.yesdk;

import android.util.Log;

import cn.peltevan.yesdk.controllers.base.BaseFunction;
import cn.peltevan.yesdk.controllers.base.YeSDKPluginInterface;
import cn.peltevan.yesdk.controllers.entity.PayInfo;
import cn.peltevan.yesdk.controllers.entity.RoleInfo;

/**
 * The game's entry point. It creates the channel plug-in named by the "plugin" entry of
 * YeSDKApplication's properties and passes init, login, pay, logout and the activity lifecycle on
 * to it. The game sets its activity, callback, init info and role first.
 */
public class YeSDK extends BaseFunction {
	private static final YeSDK instance = new YeSDK();

	public static YeSDK getInstance() {
		return instance;
	}

	private YeSDKPluginInterface plugin = null;
	private RoleInfo roleInfo = null;

	public RoleInfo getRoleInfo() {
		return roleInfo;
	}

	public void setRoleInfo(RoleInfo roleInfo) {
		this.roleInfo = roleInfo;
	}

	private YeSDKPluginInterface getPlugin() {
		if (plugin == null) {
			String name = YeSDKApplication.getInstance().getYesdkProperties().getProperty("plugin");
			try {
				plugin = (YeSDKPluginInterface) Class.forName(name).newInstance();
			} catch (Exception e) {
				Log.e("YeSDK", "no channel plug-in: " + name, e);
				throw new IllegalStateException("no channel plug-in: " + name, e);
			}
		}
		return plugin;
	}

	public void init() {
		getPlugin().init();
	}

	public void login() {
		getPlugin().login();
	}

	public void logout() {
		getPlugin().logout();
	}

	public void pay(PayInfo payInfo) {
		getPlugin().pay(payInfo);
	}

	public void onStart() {
		getPlugin().onStart();
	}

	public void onResume() {
		getPlugin().onResume();
	}

	public void onPause() {
		getPlugin().onPause();
	}

	public void onStop() {
		getPlugin().onStop();
	}

	public void onRestart() {
		getPlugin().onRestart();
	}

	public void onDestroy() {
		getPlugin().onDestroy();
	}
}
