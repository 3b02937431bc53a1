package com.tendcloud.tenddata.game;

import android.content.Context;

import org.json.JSONArray;

/**
 * Accounts and locations of the device. Neither is read: the app's manifest declares neither
 * GET_ACCOUNTS nor a location permission, so both are always empty. They never throw, because
 * BaseEvent's static initializer calls getAccounts.
 */
final class DataCollector
{
	static JSONArray getAccounts(Context context)
	{
		return new JSONArray();
	}

	static JSONArray getLocations(Context context)
	{
		return new JSONArray();
	}
}
