package com.tendcloud.tenddata.game;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

final class DeviceInfoUtil
{
	static String getMobileModel()
	{
		return Build.MODEL;
	}

	static int getOsSdkVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	static String getOsVersion()
	{
		return Build.VERSION.RELEASE;
	}

	/** The display size in pixels as width*height. */
	static String getPixel(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels + "*" + metrics.heightPixels;
	}

	static String getCountry()
	{
		return Locale.getDefault().getCountry();
	}

	static String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	/** The default zone's standard offset from UTC in whole hours, e.g. 8 for China. */
	static int getTimezone()
	{
		return TimeZone.getDefault().getRawOffset() / 3600000;
	}
}
