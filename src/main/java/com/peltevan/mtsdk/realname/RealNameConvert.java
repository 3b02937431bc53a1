/*
 * Turns the real-name interface's JSON reply into a NetResponseBean. A nonzero code copies the
 * code and the server's msg; a zero code marks success without reading any other field. A failure
 * to parse is only printed, so the caller can get null or a partly filled bean.
 */
package com.peltevan.mtsdk.realname;

import android.util.Log;

import org.json.JSONObject;

/**
 * 数据转换类
 */

public class RealNameConvert {

	//解析实名接口返回数据
	public NetResponseBean<UserRealNameBean> parseUserRealName(String response) {
		// Stays null if parsing the JSON or reading "code" throws, and in that case null is
		// returned.
		NetResponseBean resultBean = null;
		try {
			JSONObject jsonObject = new JSONObject(response);
			Log.d("mtsdk", "parseUserCenter:"+response);
			int code = jsonObject.getInt("code");
			resultBean = new NetResponseBean<>();
			if(code != 0) {
				resultBean.code = code;
				// If "msg" is missing, getString throws after the code was set, so the bean comes
				// back with that code and an empty errorInfo.
				resultBean.errorInfo = jsonObject.getString("msg");
			}else {
				resultBean.code = 0;
				resultBean.data = "success";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultBean;
	}

}
