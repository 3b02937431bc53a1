package com.tendcloud.tenddata.game;

import android.content.Context;
import android.content.SharedPreferences;

final class TimeUtil
{
	/** The preferences file of this package. */
	static final String PREFS_NAME = "tdga_game";
	private static final String FIRST_RUN_TIME = "firstRunTime";

	/**
	 * The time (ms) of the first call, kept in the app's preferences; later calls return it.
	 */
	static synchronized long getFirstRunTime(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		long time = prefs.getLong(FIRST_RUN_TIME, 0L);
		if (time == 0L)
		{
			time = System.currentTimeMillis();
			prefs.edit().putLong(FIRST_RUN_TIME, time).commit();
		}
		return time;
	}
}
