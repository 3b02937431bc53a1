/*
 * Name and card id from the real-name interface; both stay null until assigned.
 */
package com.peltevan.mtsdk.realname;

/**
 * 实名信息，实名接口返回的数据
 */

public class UserRealNameBean {

	public String userCardId;
	public String userName;
}
