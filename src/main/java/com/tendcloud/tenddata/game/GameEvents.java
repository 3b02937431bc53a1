/*
 * Defines the event payloads recorded for a game, plus app and device descriptors that serialize
 * to JSON strings. Most event subclasses copy their values, often from a TDGAAccount, when they
 * are constructed. When toJson is called, an event's fillData writes those values into a sorted
 * key map. BaseEvent then wraps that map with the event id and occurrence time, and now and then
 * with location and network data. ExceptionEvent also exposes a hash key through HashKeyProvider
 * so storage can keep it. ActionEvent builds its data JSON directly instead of going through the
 * map.
 */
package com.tendcloud.tenddata.game;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameEvents
{
	GameEvents()
	{}

	/**
	 * the base event data structure.
	 */
	static abstract class BaseEvent
	{
        private static final String EVENT_ID = "eventID";
        private static final String EVENT_OCCUR_TIME = "eventOccurTime";

		public static final String EVENT_DATA = "eventData";
		public static final String LOCATIONS = "locations";
		public static final String NETWORKS = "networks";
		/**
		 * Shared by all events and measured on the elapsedRealtime clock; 0 means no event has yet
		 * passed the 20-second check.
		 */
		static long lastLocationTime = 0L;
	    /**
	     * Evaluated once, when BaseEvent is first initialized, not per event.
	     */
	    static JSONArray cachedAccounts = DataCollector.getAccounts(TalkingDataGA.getContext());

		private String eventId;
		/**
		 * Wall-clock milliseconds taken at construction; protected so a subclass can replace it.
		 */
		protected long occurTime;
		/**
		 * A TreeMap keeps keys in sorted order, and putting an existing key again replaces its
		 * value.
		 */
		private Map dataMap;

		public BaseEvent(String eventId)
		{
			this.eventId = eventId;
			this.occurTime = System.currentTimeMillis();
			this.dataMap = new TreeMap();
		}

		/**
		 * Returns this so calls can be chained. Because fillData runs on every toJson call,
		 * calling it again overwrites the same keys rather than adding new entries.
		 */
		protected BaseEvent putData(String key, Object data)
		{
            dataMap.put(key, data);
			return this;
		}

		abstract void fillData();

		public String getEventId()
		{
			return eventId;
		}

        /**
         * fillData runs first, so the map reflects the fields at serialization time. The result is
         * null if any JSON put fails.
         */
        String toJson()
        {
            String jsonText = null;
            fillData();
            try
            {
                JSONObject event = new JSONObject();
                event.put(EVENT_ID, eventId);
                event.put(EVENT_OCCUR_TIME, occurTime);

                JSONObject eventData = getDataJson();
                event.put(EVENT_DATA, eventData);

                // locations and networks are attached at most every 20 seconds, never to the first event
                long now = SystemClock.elapsedRealtime();
                // Trace: the first call sees lastLocationTime 0, so it only records the time, for
                // example 100000. A call at 105000 has a gap of 5000 and is skipped. A call at
                // 125000 has a gap of 25000, so it attaches the data and stores 125000. If fewer
                // than 20 seconds have passed since boot, even the first call skips this block.
                if (now - lastLocationTime >= 20000L)
                {
                    if (lastLocationTime != 0L)
                    {
                        event.put(LOCATIONS, DataCollector.getLocations(TalkingDataGA.getContext()));
                        event.put(NETWORKS, NetworkInfoUtil.getNetworks(TalkingDataGA.getContext()));
                    }
                    lastLocationTime = now;
                }

                jsonText = event.toString();
            } catch (JSONException e)
            {
            }

            return jsonText;
        }

        /**
         * Wraps the map as it stands; subclasses that keep data outside the map override this.
         */
        JSONObject getDataJson()
        {
            return new JSONObject(dataMap);
        }

        Map getDataMap()
        {
            return dataMap;
        }

		/**
		 * EventStore uses this to choose the exception table; a subclass returning true must also
		 * implement HashKeyProvider.
		 */
		boolean isExceptionEvent()
		{
			return false;
		}
	}

	/**
	 * the app info data structure.
	 */
	static class AppInfo2
	{
        private static final String SEQUENCE_NUMBER = "sequenceNumber";
        private static final String APP_PACKAGE_NAME = "appPackageName";
        private static final String APP_VERSION_NAME = "appVersionName";
        private static final String SDK_VERSION = "sdkVersion";
        private static final String SDK_TYPE = "sdkType";
        private static final String PARTNER = "partner";
        private static final String APP_DISPLAY_NAME = "appDisplayName";
        private static final String IS_CRACKED = "isCracked";
        private static final String INSTALLATION_TIME = "installationTime";
        private static final String PURCHASE_TIME = "purchaseTime";

		String appPackageName = "";
		String appVersionName = "";
		String appDisplayName = "";
		long firstRunTime = 0L;
		long installationTime = 0L;
        boolean isCracked = false;
        int purchaseTime = 0;

		String sdkVersion = "3.2.18";
		/**
		 * Field initializers run before the constructor body, so the partner and app id are read
		 * when each instance is created.
		 */
		String partner = TalkingDataGA.getPartnerId(TalkingDataGA.getContext());
		String sdkType = "Android SDK";
		String sequenceNumber = TalkingDataGA.getAppId(TalkingDataGA.getContext());
        String extraId = null;

		AppInfo2()
		{
			appPackageName = AppInfoProvider.getInstance().getPackageName(TalkingDataGA.getContext());
			appVersionName = AppInfoProvider.getInstance().getVersionName(TalkingDataGA.getContext());
			firstRunTime = TimeUtil.getFirstRunTime(TalkingDataGA.getContext());
			installationTime = AppInfoProvider.getInstance().getInstallationTime(TalkingDataGA.getContext());
			appDisplayName = AppInfoProvider.getInstance().getDisplayName(TalkingDataGA.getContext());
			// Codes 1 to 4 select a named SDK type; 0 and any other value fall through to the
			// native type.
			switch (TalkingDataGA.sPlatformType)
			{
			case 1:
				sdkType = "Android_cocos2d-x_SDK";
				break;
			case 2:
				sdkType = "Android_Unity_SDK";
				break;
			case 3:
				sdkType = "Android_AIR_SDK";
				break;
			case 4:
				sdkType = "Android_PhoneGap_SDK";
				break;
			case 0:
			default:
				sdkType = "Android_Native_SDK";
			}
		}

        /**
         * Reads the fields at call time, so assignments made after construction appear in the
         * output.
         */
        public String toJson()
		{
            Map info = new TreeMap();
            info.put(SEQUENCE_NUMBER, sequenceNumber);
            info.put(PARTNER, partner);
            info.put(APP_PACKAGE_NAME, appPackageName);
            info.put(APP_VERSION_NAME, appVersionName);
            info.put(APP_DISPLAY_NAME, appDisplayName);
            info.put(IS_CRACKED, isCracked);
            info.put(INSTALLATION_TIME, installationTime);
            info.put(PURCHASE_TIME, purchaseTime);
            info.put(SDK_VERSION, sdkVersion);
            info.put(SDK_TYPE, sdkType);

            return new JSONObject(info).toString();
		}
	}

	/**
	 * the device info data structure.
	 */
	static class DeviceInfo2
	{
		private static final String TDUDID = "tdudid";
		private static final String LOCS = "locs";
		private static final String NETWORKS = "networks";
		private static final String ACCOUNTS = "accounts";
		private static final String IMEIS = "imeis";
		private static final String SERIAL_NO = "serialNO";
		private static final String DEVICE_ID = "deviceId";
		private static final String MOBILE_MODEL = "mobileModel";
		private static final String OS_SDK_VERSION = "osSdkVersion";
		private static final String PIXEL = "pixel";
		private static final String COUNTRY = "country";
		private static final String LANGUAGE = "language";
		private static final String TIMEZONE = "timezone";
		private static final String OS_VERSION = "osVersion";
		private static final String SIM_OPERATOR = "simOperator";
		private static final String NETWORK_OPERATOR = "networkOperator";
		private static final String MANUFACTURE = "manufacture";
		private static final String NETWORK_TYPE = "networkType";
		private static final String CARRIER = "carrier"; 
		private static final String APN_PROXY = "apnProxy";

		public String deviceId = "";
		public String mobileModel = "";
		public int osSdkVersion;
		String pixel = "";
		String country = "";
		String language = "";
		int timezone = 8;
		String osVersion = "";
		String manufacture = "";
        
		
        String tdudid = "";
		String imeis = "";
		String serialNo = "";

		DeviceInfo2()
		{
			Context context = TalkingDataGA.getContext();
			this.deviceId = DeviceIdUtil.getDeviceId(context);
			this.mobileModel = DeviceInfoUtil.getMobileModel();
			this.osSdkVersion = DeviceInfoUtil.getOsSdkVersion();
			this.pixel = DeviceInfoUtil.getPixel(context);
			this.country = DeviceInfoUtil.getCountry();
			this.language = DeviceInfoUtil.getLanguage();
			this.timezone = DeviceInfoUtil.getTimezone();
			this.osVersion = DeviceInfoUtil.getOsVersion();
			this.manufacture = Build.MANUFACTURER;
			this.serialNo = DeviceIdUtil.getSerialNo();
			// Each identifier lookup is caught separately, so a failure leaves that field as an
			// empty string instead of aborting construction.
			try
			{
				this.imeis = NetworkInfoUtil.getImeis(context).toString();
			}
			catch (Exception ex)
			{
				this.imeis = "";
			}
			try
			{
				this.tdudid = DeviceIdUtil.getTdudid(context);
			}
			catch (Exception ex)
			{
				this.tdudid = "";
			}
		}

		/**
		 * Runs on every toJson call rather than in the constructor, so operator, network, account
		 * and location values reflect the moment of serialization.
		 */
		private void putNetworkInfo(Map deviceInfo)
		{
			Context context = TalkingDataGA.getContext();
			deviceInfo.put(NETWORK_OPERATOR, NetworkInfoUtil.getNetworkOperator(context));
			deviceInfo.put(SIM_OPERATOR, NetworkInfoUtil.getSimOperator(context));
			deviceInfo.put(CARRIER, NetworkInfoUtil.getCarrier(context));
			deviceInfo.put(NETWORK_TYPE, NetworkInfoUtil.getNetworkType(context));
			deviceInfo.put(APN_PROXY, NetworkInfoUtil.getApnProxy());
            deviceInfo.put(ACCOUNTS, DataCollector.getAccounts(context));
    		deviceInfo.put(LOCS, DataCollector.getLocations(TalkingDataGA.getContext()));
    		deviceInfo.put(NETWORKS, NetworkInfoUtil.getNetworks(TalkingDataGA.getContext()));
		}

		/**
		 * Static fields are put first, then putNetworkInfo adds the live network, account and
		 * location values to the same sorted map.
		 */
		String toJson()
		{
            Map deviceInfo = new TreeMap();
            deviceInfo.put(DEVICE_ID, deviceId);
            deviceInfo.put(MOBILE_MODEL, mobileModel);
            deviceInfo.put(OS_SDK_VERSION, osSdkVersion);
            deviceInfo.put(PIXEL, pixel);
            deviceInfo.put(COUNTRY, country);
            deviceInfo.put(LANGUAGE, language);
            deviceInfo.put(TIMEZONE, timezone);
            deviceInfo.put(OS_VERSION, osVersion);
            deviceInfo.put(MANUFACTURE, manufacture);
            deviceInfo.put(TDUDID, tdudid);
            deviceInfo.put(IMEIS, imeis);
            deviceInfo.put(SERIAL_NO, serialNo);
            putNetworkInfo(deviceInfo);

            return new JSONObject(deviceInfo).toString();
		}
	}

	/**
	 * the account info event data structure.
	 */
	static class AccountInfoEvent extends BaseEvent
	{
		private String sessionId;
		private String userId;
		private int level;
		private int gender;
	    private int accountType;
		private String gameServer;
		private String accountName;
		private int age;
		private int interval;

		/**
		 * The account's values are copied here, so later changes to the account do not affect this
		 * event. Gender and account type are stored as their index values.
		 */
		AccountInfoEvent(String sessionId, TDGAAccount account, int interval)
		{
			super("G3");

			this.sessionId = sessionId;
			this.userId = account.getAccountId();
			this.level = account.getLevel();
			this.gender = account.getGender().index();
			this.accountType = account.getAccountType().index();
			this.gameServer = account.getGameServer();
			this.accountName = account.getAccountName();
			this.age = account.getAge();
			this.interval = interval;
		}

		protected void fillData()
		{
			putData("gameSessionID", sessionId).putData("userID", userId).putData("level", Integer.valueOf(this.level)).putData("sex", Integer.valueOf(this.gender)).putData("account", this.accountName).putData("accountType", Integer.valueOf(this.accountType)).putData("gameServer", gameServer).putData("age", Integer.valueOf(this.age)).putData("interval", Integer.valueOf(this.interval));
		}
	}

	/**
	 * session duration event data structure.
	 */
	static class SessionDurationEvent extends BaseEvent
	{
		private String sessionId;
		private String userId;
        private int level;
        private String gameServer;
		private long sessionStart;
		private long duration;

        SessionDurationEvent(String sessionId, TDGAAccount account, long sessionStart, long duration)
        {
            super("G4");

            this.sessionId = sessionId;
            this.userId = account.getAccountId();
            this.level = account.getLevel();
            this.gameServer = account.getGameServer();
			this.sessionStart = sessionStart;
			this.duration = duration;
        }

		protected void fillData()
		{
			// Duration is converted from milliseconds to whole seconds by integer division: 90500
			// ms becomes 90.
			putData("gameSessionID", sessionId).putData("userID", userId).putData("level", Integer.valueOf(this.level)).putData("gameServer", gameServer).putData("gameSessionStart", Long.valueOf(this.sessionStart)).putData("duration", Long.valueOf(this.duration / 1000L));
		}

		/**
		 * Replaces the construction-time occurTime; takes effect at the next toJson call.
		 */
		void setOccurTime(long occurTime) {
			this.occurTime = occurTime;
		}
	}

	/**
	 * the launch app event data structure.
	 */
	static final class LaunchEvent extends BaseEvent
	{
		LaunchEvent()
		{
			super("G2");
		}

		/**
		 * Adds nothing, so this event's eventData is an empty object.
		 */
		protected void fillData()
		{}
	}

	/**
	 * event carrying three string values.
	 */
	static class TripleStringEvent extends BaseEvent
	{
		private String first;
		private String second;
		private String third;

		TripleStringEvent(String first, String second, String third)
		{
			super("G14");

			this.first = first;
			this.second = second;
			this.third = third;
		}

		void fillData()
		{
			putData("aas", first).putData("ruas", second).putData("ras", third);
		}
	}

	/**
	 * the exception event data structure.
	 */
	class ExceptionEvent extends BaseEvent implements GameEvents.HashKeyProvider
	{
        public static final String REPEAT = "repeat";
        private static final String APP_VERSION_CODE = "appVersionCode";
        private static final String EXCEPTION_DATA = "exceptionData";
        private static final String SHORT_HASH_CODE = "shortHashCode";

		private String shortHash;
		/**
		 * Public and starting at 1, so the value can be changed before serialization and is
		 * written under REPEAT.
		 */
		public int repeatCount = 1;
		public String remark = "";
		public String stackTrace;

		/**
		 * ExceptionEvent is an inner, non-static class, so it can only be created from a
		 * GameEvents instance.
		 */
		public ExceptionEvent(String shortHash, String stackTrace)
		{
			super("G13");

			this.shortHash = shortHash;
			this.stackTrace = stackTrace;
		}

		/**
		 * Joins the first three lines of the trace, split on CRLF, and hashes them. For example,
		 * "A\r\nB\r\nC\r\nD" hashes "A\r\nB\r\nC". With fewer than three lines the current time is
		 * hashed instead, so two such traces never share a key unless they are hashed in the same
		 * millisecond.
		 */
		String hashOf(String stackTrace)
		{
			String[] lines = stackTrace.split("\r\n");
			String hashSrc = "";
			if (lines.length < 3)
				hashSrc = String.valueOf(System.currentTimeMillis());
			else
				for (int i = 0; (i < 3) && (i < lines.length); i++) {
					if (i > 0)
						hashSrc = hashSrc + "\r\n";
					hashSrc = hashSrc + lines[i];
				}
			return HashUtil.encode(HashUtil.hash(hashSrc).getBytes());
		}

		/**
		 * Writes the throwable's own description, then up to 50 frames, each tab-indented and
		 * ending in CRLF. Causes are appended after these frames.
		 */
		String stackTraceOf(Throwable t)
		{
			int MAX_STACK = 50;
			StringBuilder sb = new StringBuilder();
			sb.append(t.toString()).append("\r\n");
			StackTraceElement[] frames = t.getStackTrace();

			int len = frames.length;
			if (len > MAX_STACK) {
				len = MAX_STACK;
			}

			for (int i = 0; i < len; i++)
				sb.append("\t" + frames[i] + "\r\n");

			// A trace without a cause stops here. Otherwise the cause is compared against this
			// trace's frames so that shared frames are not repeated.
			Throwable caused = t.getCause();
			if (caused != null) {
				appendCauses(sb, frames, caused, 1);
			}

			return sb.toString();
		}

		protected void fillData()
		{
            putData(REPEAT, Integer.valueOf(this.repeatCount))
            .putData(APP_VERSION_CODE, "")
            .putData(EXCEPTION_DATA, this.stackTrace)
            .putData(SHORT_HASH_CODE, this.shortHash);
		}

		/**
		 * Prints one cause section and recurses into the next cause, passing this cause's full
		 * frames as the new parent.
		 */
		void appendCauses(StringBuilder sb, StackTraceElement[] parentStack, Throwable t, int number)
		{
			StackTraceElement[] frames = t.getStackTrace();
			int len = frames.length - 1;
			int pIdx = parentStack.length - 1;
			// skip the frames shared with the enclosing trace
			for (; (len >= 0) && (pIdx >= 0) && (frames[len].equals(parentStack[pIdx])); pIdx--)
			{
				len--;
			}
			// Because the loop below runs through len inclusive, a section can list up to 51
			// frames at indexes 0 to 50. Trace of the trim above: cause frames [a,b,c,d] against
			// parent frames [x,c,d] match d and then c, leaving len 1, so only a and b are
			// printed.
			if (len > 50) {
				len = 50;
			}
			sb.append("Caused by : " + t + "\r\n");
			for (int i = 0; i <= len; i++)
				sb.append("\t" + frames[i] + "\r\n");
			// The first call passes 1, so at most five "Caused by" sections are written, however
			// deep the chain goes.
			if ((number >= 5) || (t.getCause() == null)) {
				return;
			}
			appendCauses(sb, frames, t.getCause(), number + 1);
		}

		/**
		 * Sends this event to the exception table, which also stores the key from getHashKey.
		 */
		public boolean isExceptionEvent()
		{
			return true;
		}

		public String getHashKey()
		{
			return this.shortHash;
		}
	}
	
	/**
	 * Implemented by events that supply a key for storage alongside their data.
	 */
	static interface HashKeyProvider
	{
		public abstract String getHashKey();
	}

	/**
	 * Events write getCode, not the ordinal, so the numbers stay fixed even if the constants are
	 * reordered.
	 */
	public static enum MissionStatus
	{
		START(1), COMPLETED(2), FAILED(3);

		private final int code;

		private MissionStatus(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return this.code;
		}
	}

	public static enum PurchaseStatus
	{
		REQUEST(1), SUCCESS(2);

		private final int code;

		private PurchaseStatus(int code)
		{
			this.code = code;
		}

		int getCode()
		{
			return this.code;
		}
	}

	/**
	 * level complete event data structure.
	 */
	public static class LevelCompleteEvent extends BaseEvent
	{
		private String sessionId;
		private String userId;
        private int level;
        private String gameServer;
		private String mission;
		private long timeConsumingMs;
		private int preLevel;

		public LevelCompleteEvent(String sessionId, TDGAAccount account, String mission, int preLevel, long timeConsumingMs)
		{
			super("G5");

			this.sessionId = sessionId;
			this.userId = account.getAccountId();
            this.level = account.getLevel();
            this.gameServer = account.getGameServer();
            this.mission = mission;
			this.timeConsumingMs = timeConsumingMs;
			this.preLevel = preLevel;
		}

		protected void fillData()
		{
			// Time consumed is written in whole seconds, truncated: 1999 ms becomes 1.
			putData("gameSessionID", sessionId).putData("userID", userId).putData("level", Integer.valueOf(this.level)).putData("gameServer", gameServer).putData("mission", mission).putData("preLevel", Integer.valueOf(this.preLevel)).putData("timeConsuming", Long.valueOf(this.timeConsumingMs / 1000L));
		}
	}

	/**
	 * mission result event data structure.
	 */
	public static class MissionResultEvent extends BaseEvent
	{
		private String sessionId;
		private String userId;
		private int level;
        private String gameServer;
		private String mission;
		private long timeConsumingMs;
		private String cause;
		private GameEvents.MissionStatus status;

		public MissionResultEvent(String sessionId, TDGAAccount account, String mission, String cause,
                                  long timeConsumingMs, GameEvents.MissionStatus status)
		{
			super("G6");

			this.sessionId = sessionId;
			this.userId = account.getAccountId();
            this.level = account.getLevel();
            this.gameServer = account.getGameServer();
            this.mission = mission;
			this.cause = cause;
			this.status = status;
			this.timeConsumingMs = timeConsumingMs;
		}

		protected void fillData()
		{
			// Status is dereferenced here, so it must not be null when the event is serialized.
			putData("gameSessionID", sessionId).putData("userID", userId).putData("level", Integer.valueOf(this.level)).putData("gameServer", gameServer).putData("mission", mission).putData("cause", cause).putData("status", Integer.valueOf(this.status.getCode())).putData("timeConsuming", Long.valueOf(this.timeConsumingMs / 1000L));
		}
	}

	/**
	 * payment event data structure.
	 */
	public static final class PaymentEvent extends BaseEvent
	{
		private String sessionId;
		private String userId;
		private int level;
        private String gameServer;
		private String mission;
		private String orderId;
		private String iapId;
		private double currencyAmount;
		private String currencyType;
		private double virtualCurrencyAmount;
		private String paymentType;
		private GameEvents.PurchaseStatus status;

		public PaymentEvent(String sessionId, TDGAAccount account, String mission, String orderId, String iapId,
                            double currencyAmount, String currencyType, double virtualCurrencyAmount,
                            String paymentType, GameEvents.PurchaseStatus status)
		{
			super("G9");

			this.sessionId = sessionId;
			this.userId = account.getAccountId();
            this.level = account.getLevel();
            this.gameServer = account.getGameServer();
            this.mission = mission;
			this.orderId = orderId;
            this.iapId = iapId;
            this.currencyAmount = currencyAmount;
            this.currencyType = currencyType;
			this.virtualCurrencyAmount = virtualCurrencyAmount;
			this.paymentType = paymentType;
			this.status = status;
		}

		void fillData()
		{
			putData("gameSessionID", sessionId).putData("userID", userId).putData("level", Integer.valueOf(this.level)).putData("gameServer", gameServer).putData("mission", mission).putData("orderId", orderId).putData("iapId", iapId).putData("currencyAmount", Double.valueOf(this.currencyAmount)).putData("virtualCurrencyAmount", Double.valueOf(this.virtualCurrencyAmount)).putData("currencyType", currencyType).putData("paymentType", paymentType).putData("status", Integer.valueOf(this.status.getCode()));
		}

		/**
		 * Changes the status written by the next toJson call; occurTime keeps its construction
		 * value.
		 */
		void setStatus(GameEvents.PurchaseStatus status)
		{
			this.status = status;
		}
	}

	/**
	 * item use event data structure.
	 */
	public static class ItemUseEvent extends BaseEvent
	{
		private String sessionId;
        private String userId;
        private int level;
        private String gameServer;
        private String mission;
		private String itemId;
		private int itemNumber;

		public ItemUseEvent(String sessionId, TDGAAccount account, String mission, String itemId, int itemNumber)
		{
			super("G12");

            this.sessionId = sessionId;
            this.userId = account.getAccountId();
            this.level = account.getLevel();
            this.gameServer = account.getGameServer();
            this.mission = mission;
            this.itemId = itemId;
            this.itemNumber = itemNumber;
		}

		protected void fillData()
		{
			putData("gameSessionID", sessionId).putData("userID", userId).putData("level", Integer.valueOf(this.level)).putData("gameServer", gameServer).putData("mission", mission).putData("itemid", itemId).putData("itemnumber", Integer.valueOf(this.itemNumber));
		}
	}

	/**
	 * virtual item event data structure.
	 */
	public static class VirtualItemEvent extends BaseEvent
	{
		private String sessionId;
        private String userId;
        private int level;
        private String gameServer;
		private String mission;
		private String itemId;
		private int itemNumber;
		private double virtualCurrencyAmount;

		public VirtualItemEvent(String sessionId, TDGAAccount account, String mission,
                                double virtualCurrencyAmount, String itemId, int itemNumber)
		{
			super("G10");

			this.sessionId = sessionId;
            this.userId = account.getAccountId();
            this.level = account.getLevel();
            this.gameServer = account.getGameServer();
            this.mission = mission;
            this.virtualCurrencyAmount = virtualCurrencyAmount;
			this.itemId = itemId;
			this.itemNumber = itemNumber;
		}

		protected void fillData()
		{
			putData("gameSessionID", sessionId).putData("userID", userId).putData("level", Integer.valueOf(this.level)).putData("gameServer", gameServer).putData("mission", mission).putData("virtualCurrencyAmount", Double.valueOf(this.virtualCurrencyAmount)).putData("itemid", itemId).putData("itemnumber", Integer.valueOf(this.itemNumber));
		}
	}

	static enum MessageAction
	{
		/**
		 * The codes are not contiguous, so use getCode rather than the ordinal when writing an
		 * action.
		 */
		ARRIVED(0), CLICK(1), SHOW(2), UNSHOWN(3), CANCEL(4), INAPP_SHOW(11), INAPP_DURATION(12), INAPP_UNSHOW(13);

		private final int code;

		private MessageAction(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return this.code;
		}
	}

	/**
	 * Not static, so an instance can only be created from a GameEvents instance.
	 */
	class MessageEvent extends BaseEvent
	{
        private String msgSign;
        private GameEvents.MessageAction action;
        private String url;
        private int duration;

        /**
         * The shorter constructors pass a null url and a duration of 0, so neither key is written
         * for them.
         */
        public MessageEvent(String msgSign, GameEvents.MessageAction action)
        {
            this(msgSign, null, action);
        }

        public MessageEvent(String msgSign, String url, GameEvents.MessageAction action)
        {
            this(msgSign, url, action, 0);
        }

        MessageEvent(String msgSign, String url, GameEvents.MessageAction action, int duration)
        {
            super("G17");

            this.msgSign = msgSign;
            this.action = action;
            this.url = url;
            this.duration = duration;
        }

        /**
         * The url key is added only when a url was given, and duration only when it is positive.
         */
        protected void fillData()
        {
            if (this.url == null)
                putData("msgSign", this.msgSign).putData("action", Integer.valueOf(this.action.getCode()));
            else {
                putData("msgSign", this.msgSign).putData("action", Integer.valueOf(this.action.getCode())).putData("url", this.url);
            }
            if (this.duration > 0)
                putData("duration", Integer.valueOf(this.duration));
        }
	}

	/**
	 * Not static, so an instance can only be created from a GameEvents instance.
	 */
	class PushTokenEvent extends BaseEvent
	{
		String channel = null;
		String deviceToken = null;
		String appId = null;

		PushTokenEvent(String appId, String token, String channel)
		{
			super("G16");

			this.appId = appId;
			this.deviceToken = token;
			this.channel = channel;
		}

		/**
		 * The token is nested under "dt" in its own object. With org.json, putting a null value
		 * removes the key, so a null token yields an empty object.
		 */
		protected void fillData()
		{
			JSONObject ext = new JSONObject();
			try
			{
				ext.put("dt", this.deviceToken);
			}
			catch (JSONException e)
			{
				Log.e("TDGA EventPushToken", "deviceToken error");
			}
			putData("channel", this.channel).putData("appId", this.appId).putData("deviceToken", ext);
		}

		String getDeviceToken()
		{
			return this.deviceToken;
		}

		String getAppId()
		{
			return this.appId;
		}

		String getChannel()
		{
			return this.channel;
		}
	}

	public static final class CurrencyChangeEvent extends BaseEvent
	{
		private String sessionId;
		private String userId;
		private int level;
        private String gameServer;
        private String mission;
				private double virtualCurrencyAmount;
		private String reason;

		public CurrencyChangeEvent(String sessionId, TDGAAccount account, String mission,
                                   double virtualCurrencyAmount, String reason)
		{
			super("G15");

			this.sessionId = sessionId;
			this.userId = account.getAccountId();
            this.level = account.getLevel();
            this.gameServer = account.getGameServer();
            this.mission = mission;
						this.virtualCurrencyAmount = virtualCurrencyAmount;
			this.reason = reason;
		}

		protected void fillData()
		{
			putData("gameSessionID", sessionId).putData("userID", userId).putData("level", Integer.valueOf(this.level)).putData("gameServer", gameServer).putData("mission", mission).putData("virtualCurrencyAmount", Double.valueOf(this.virtualCurrencyAmount)).putData("reason", reason);
		}
	}

	static class TestEvent extends BaseEvent
	{
		private int testFlag = 1;

        TestEvent()
		{
			super("G18");
		}

		protected void fillData()
		{
			// testFlag is never reassigned, so this event always writes 1.
			putData("isTest", Integer.valueOf(this.testFlag));
		}
	}

	/**
	 * user profile event data structure.
	 */
	public static class UserProfileEvent extends BaseEvent
	{
		private String sessionId;
        private String userId;
        private int level;
        private int gender;
        private int accountType;
        private String gameServer;
        private String accountName;
        private int age;

        public UserProfileEvent(String sessionId, TDGAAccount account)
		{
			super("G7");

			this.sessionId = sessionId;
			this.userId = account.getAccountId();
            this.level = account.getLevel();
            this.gender = account.getGender().index();
            this.accountType = account.getAccountType().index();
            this.gameServer = account.getGameServer();
            this.accountName = account.getAccountName();
            this.age = account.getAge();
		}

		protected void fillData()
		{
			putData("gameSessionID", sessionId).putData("userID", userId).putData("level", Integer.valueOf(this.level)).putData("sex", Integer.valueOf(this.gender)).putData("account", accountName).putData("accountType", Integer.valueOf(this.accountType)).putData("gameServer", gameServer).putData("age", Integer.valueOf(this.age));
		}
	}

	/**
	 * game player action event data structure.
	 */
	public static class ActionEvent extends BaseEvent
	{
		private String sessionId;
		private String userId;
		private int level;
        private String gameServer;
		private String actionId;
		private Map actionData;

        public ActionEvent(String sessionId, TDGAAccount account, String actionId, Map actionData)
		{
			super("G8");

			this.sessionId = sessionId;
			this.userId = account.getAccountId();
            this.level = account.getLevel();
            this.gameServer = account.getGameServer();
            this.actionId = actionId;
			this.actionData = actionData;

			// A null map is replaced with an empty one, so getDataMap and the JSON built below
			// never see null.
			if (this.actionData == null)
				this.actionData = new HashMap();
		}

        /**
         * Left empty because getDataJson is overridden below; the base map stays empty for this
         * event.
         */
        protected void fillData()
        {
		}

		/**
		 * Builds the payload directly from the fields. actionData is held by reference, so changes
		 * the caller makes to that map before serialization appear in the output. Returns null if
		 * a put fails.
		 */
		@Override
		protected JSONObject getDataJson()
		{
			JSONObject json = null;
			try
			{
                json = new JSONObject()
                    .put("gameSessionID", this.sessionId)
                    .put("userID", this.userId)
                    .put("level", this.level)
                    .put("gameServer", this.gameServer)
                    .put("actionID", this.actionId)
                    .put("actionData", new JSONObject(actionData));
			}
			catch (JSONException e)
			{
			}
			return json;
		}

		/**
		 * Returns the caller's action map instead of the empty base map.
		 */
		@Override
		Map getDataMap() {
			return this.actionData;
		}

		String getActionId() {
			return this.actionId;
		}
	}
}
