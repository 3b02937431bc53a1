package com.tendcloud.tenddata.game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network and operator details from Android's ConnectivityManager and TelephonyManager. A value
 * Android does not give is an empty string.
 */
final class NetworkInfoUtil
{
	/** The MCC and MNC of the registered network. */
	static String getNetworkOperator(Context context)
	{
		TelephonyManager tm = telephony(context);
		return (tm != null) ? text(tm.getNetworkOperator()) : "";
	}

	/** The MCC and MNC of the SIM. */
	static String getSimOperator(Context context)
	{
		TelephonyManager tm = telephony(context);
		return (tm != null) ? text(tm.getSimOperator()) : "";
	}

	/** The name of the registered network's operator. */
	static String getCarrier(Context context)
	{
		TelephonyManager tm = telephony(context);
		return (tm != null) ? text(tm.getNetworkOperatorName()) : "";
	}

	/** The type name of the active connection, such as WIFI or MOBILE. */
	static String getNetworkType(Context context)
	{
		NetworkInfo info = activeNetwork(context);
		return (info != null) ? text(info.getTypeName()) : "";
	}

	/** The proxy host Android sets for HTTP, or an empty string. */
	static String getApnProxy()
	{
		return text(System.getProperty("http.proxyHost"));
	}

	/**
	 * The active connection as [{"type", "connected"}], or an empty array when there is none.
	 */
	static JSONArray getNetworks(Context context)
	{
		JSONArray networks = new JSONArray();
		NetworkInfo info = activeNetwork(context);
		if (info != null)
		{
			Map network = new HashMap();
			network.put("type", text(info.getTypeName()));
			network.put("connected", Boolean.valueOf(info.isConnected()));
			networks.put(new JSONObject(network));
		}
		return networks;
	}

	/**
	 * Always empty: since Android 10 only privileged apps may read the IMEI.
	 */
	static JSONArray getImeis(Context context)
	{
		return new JSONArray();
	}

	private static TelephonyManager telephony(Context context)
	{
		return (context != null) ? (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE) : null;
	}

	private static NetworkInfo activeNetwork(Context context)
	{
		if (context == null)
			return null;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try
		{
			return (cm != null) ? cm.getActiveNetworkInfo() : null;
		}
		catch (SecurityException e)
		{
			return null;
		}
	}

	private static String text(String value)
	{
		return (value != null) ? value : "";
	}
}
