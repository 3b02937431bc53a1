package cn.peltevan.yesdk.controllers.entity;

import org.json.JSONObject;

/**
 * The channel's init parameters (mt_appid, mt_appkey, wxpay_*), which the game puts into the JSON.
 */
public class InitInfo {
	private final JSONObject initJsonObject = new JSONObject();

	public JSONObject getInitJsonObject() {
		return initJsonObject;
	}
}
