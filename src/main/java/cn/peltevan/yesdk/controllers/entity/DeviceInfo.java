package cn.peltevan.yesdk.controllers.entity;

import android.content.Context;

/**
 * The device the game runs on; YeSDKApplication sets it, no caller reads from it yet.
 */
public class DeviceInfo {
	public DeviceInfo(Context context) {
	}
}
