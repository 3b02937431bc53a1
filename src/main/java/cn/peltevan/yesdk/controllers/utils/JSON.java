/*
 * Turns a bean into a JSON object by calling its getters through reflection; a getter that throws
 * is logged and left out.
 */
package cn.peltevan.yesdk.controllers.utils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * Bean to JSON: each public no-argument getter (getX or isX) becomes the entry "x".
 */
public class JSON {
	public static JSONObject BeanToJson(Object bean) {
		JSONObject json = new JSONObject();
		for (Method m : bean.getClass().getMethods()) {
			String name = m.getName();
			// "getProductId" gives 3 and "isOpen" gives 2, while "equals" gives 0 and is skipped;
			// a bare "get" or "is" has length equal to skip and is skipped too.
			int skip = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
			if (skip == 0 || name.length() == skip || m.getParameterTypes().length > 0
					|| Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) {
				continue;
			}
			try {
				Object value = m.invoke(bean);
				// getProductId becomes the key productId; getClass is declared by Object and was
				// already filtered out.
				String key = Character.toLowerCase(name.charAt(skip)) + name.substring(skip + 1);
				// A null becomes JSONObject.NULL, and a value that wrap cannot convert is stored
				// as its String.valueOf text.
				json.put(key, value == null ? JSONObject.NULL : JSONObject.wrap(value) == null ? String.valueOf(value) : JSONObject.wrap(value));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json;
	}
}
