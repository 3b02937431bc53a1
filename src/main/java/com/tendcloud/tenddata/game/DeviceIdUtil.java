package com.tendcloud.tenddata.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

final class DeviceIdUtil
{
	private static final String TDUDID = "tdudid";

	/**
	 * Android's ANDROID_ID, which since Android 8 differs per app signing key; an empty string if
	 * there is none.
	 */
	static String getDeviceId(Context context)
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return (id != null) ? id : "";
	}

	/**
	 * Always empty: since Android 8 apps get the serial number only with a privileged permission.
	 */
	static String getSerialNo()
	{
		return "";
	}

	/**
	 * A random id made on the first call and kept in the app's preferences, so it lasts until the
	 * app's data is cleared.
	 */
	static synchronized String getTdudid(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(TimeUtil.PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(TDUDID, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString(TDUDID, id).commit();
		}
		return id;
	}
}
