package com.tendcloud.tenddata.game;

import android.util.Log;

/**
 * Messages can carry event data, so they are written only when the "TDGA" tag is loggable at
 * DEBUG (adb shell setprop log.tag.TDGA DEBUG).
 */
final class DebugLog
{
	private static final String TAG = "TDGA";

	static void log(String title, String message)
	{
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, title + " " + message);
	}
}
