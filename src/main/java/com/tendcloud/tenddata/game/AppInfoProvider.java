package com.tendcloud.tenddata.game;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's own details from its PackageManager entry.
 */
final class AppInfoProvider
{
	private static final AppInfoProvider instance = new AppInfoProvider();

	private AppInfoProvider()
	{}

	static AppInfoProvider getInstance()
	{
		return instance;
	}

	String getPackageName(Context context)
	{
		return context.getPackageName();
	}

	/** The manifest's versionName, or an empty string. */
	String getVersionName(Context context)
	{
		PackageInfo info = packageInfo(context);
		return (info != null && info.versionName != null) ? info.versionName : "";
	}

	/** When the app was first installed (ms), or 0 if unknown. */
	long getInstallationTime(Context context)
	{
		PackageInfo info = packageInfo(context);
		return (info != null) ? info.firstInstallTime : 0L;
	}

	/** The application's label. */
	String getDisplayName(Context context)
	{
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	private PackageInfo packageInfo(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}
}
