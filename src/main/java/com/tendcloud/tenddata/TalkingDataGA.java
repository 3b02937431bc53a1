package com.tendcloud.tenddata;

import android.content.Context;

/**
 * Holds what the game passes in once at start-up. It must be set up before any event class or
 * store in com.tendcloud.tenddata.game is first used, because their static and field
 * initializers read the context.
 */
public class TalkingDataGA
{
	/** The application context; null until init is called. */
	public static Context sAppContext = null;
	/** 0 native, 1 cocos2d-x, 2 Unity, 3 AIR, 4 PhoneGap. */
	public static int sPlatformType = 0;

	private static String appId = null;
	private static String partnerId = null;

	/**
	 * Keeps the application context of the given context, so an Activity is not held.
	 */
	public static void init(Context context, String appId, String partnerId, int platformType)
	{
		Context appContext = context.getApplicationContext();
		sAppContext = (appContext != null) ? appContext : context;
		TalkingDataGA.appId = appId;
		TalkingDataGA.partnerId = partnerId;
		sPlatformType = platformType;
	}

	public static Context getContext()
	{
		return sAppContext;
	}

	/**
	 * The context is not read: the id is the one given to init.
	 */
	public static String getAppId(Context context)
	{
		return appId;
	}

	/**
	 * The context is not read: the id is the one given to init.
	 */
	public static String getPartnerId(Context context)
	{
		return partnerId;
	}
}
