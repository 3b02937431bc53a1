/*
 * Bootstraps the SDK as the Android Application. The constructor publishes the singleton.
 * attachBaseContext loads the yesdk.properties asset and creates the channel application object by
 * reflection. The lifecycle callbacks each run their own work, then forward to the channel and
 * message objects when they are non-null. getYesdkServerUrl supplies the base URL that plug-ins
 * extend.
 */
package cn.peltevan.yesdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import cn.peltevan.yesdk.controllers.base.YeSDKApplicationInterface;
import cn.peltevan.yesdk.controllers.entity.AppInfo;
import cn.peltevan.yesdk.controllers.entity.DeviceInfo;

import java.util.Properties;

public class YeSDKApplication extends Application {
	@Deprecated
	public static final String YESDK_SERVER_URL = "http://api.example/v2/";

	/**
	 * Set in the constructor, so getInstance is non-null once Android builds the application,
	 * before attachBaseContext runs.
	 */
	private static YeSDKApplication instance = null;

	public static YeSDKApplication getInstance() {
		return instance;
	}

	public YeSDKApplication() {
		super();
		YeSDKApplication.instance = this;
	}

	private final String TAG = "YeSDK";
	private YeSDKApplicationInterface channelApplicationInterface = null;
	private YeSDKApplicationInterface messageApplicationInterface = null;

	private Properties yesdkProperties = new Properties();

	@Override
	public void onCreate() {
		super.onCreate();

		YeSDK.getInstance().setDebug(true);
		// Filled before the channel's onCreate, so channel hooks and later plug-in calls can read
		// these.
		YeSDK.getInstance().setAppInfo(new AppInfo(this));
		YeSDK.getInstance().setDeviceInfo(new DeviceInfo(this));

		// 全局捕获异常
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				Log.e(TAG, throwable.getLocalizedMessage(), throwable);
				// An uncaught exception on any thread is logged and then ends the process.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		//频道应用对象初始化
		if (channelApplicationInterface != null) {
			channelApplicationInterface.onCreate();
		}

		//消息应用对象初始化
		if (messageApplicationInterface != null) {
			messageApplicationInterface.onCreate();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		if (channelApplicationInterface != null) {
			channelApplicationInterface.onLowMemory();
		}
		if (messageApplicationInterface != null) {
			messageApplicationInterface.onLowMemory();
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// yesdk.properties (an asset) names the channel's application class and plug-in class
		try {
			yesdkProperties.load(base.getAssets().open("yesdk.properties"));
			// The class named by the application key needs a public no-arg constructor. A missing
			// asset, key or class is only logged and leaves the channel object null, so the
			// forwards below are skipped.
			channelApplicationInterface = (YeSDKApplicationInterface) Class.forName(yesdkProperties.getProperty("application")).newInstance();
		} catch (Exception e) {
			Log.e(TAG, "yesdk.properties", e);
		}

		if (channelApplicationInterface != null) {
			channelApplicationInterface.attachBaseContext(base);
		}
		if (messageApplicationInterface != null) {
			messageApplicationInterface.attachBaseContext(base);
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		if (channelApplicationInterface != null) {
			channelApplicationInterface.onTerminate();
		}
		if (messageApplicationInterface != null) {
			messageApplicationInterface.onTerminate();
		}
	}

	public Properties getYesdkProperties() {
		return yesdkProperties;
	}

	public YeSDKApplicationInterface getChannelApplicationInterface() {
		return channelApplicationInterface;
	}

	public YeSDKApplicationInterface getMessageApplicationInterface() {
		return messageApplicationInterface;
	}

	public String getYesdkServerUrl() {
		return YESDK_SERVER_URL;
	}
}
