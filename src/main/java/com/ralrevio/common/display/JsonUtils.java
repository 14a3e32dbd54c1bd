/*
 * Reads optional JSON fields. Each helper returns its default when the key is missing and throws a
 * JSONException when a present value cannot be read.
 */
package com.ralrevio.common.display;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class JsonUtils {

	public static int optInt(JSONObject src, String key, int defaultValue) throws JSONException {
		if (src.has(key)) {
			return src.getInt(key);
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * A missing "buttons" gives a default config. A present one that DisplayButtonConfig.fromJson
	 * returns null for throws instead.
	 */
	public static DisplayButtonConfig parseButtons(JSONObject src) throws JSONException {
		if (src.has("buttons")) {
			DisplayButtonConfig buttons = DisplayButtonConfig.fromJson(src.get("buttons"));
			if (buttons != null) {
				return buttons;
			} else {
				throw new JSONException("buttons FAILED");
			}
		} else {
			return new DisplayButtonConfig();
		}
	}

	public static String optString(JSONObject src, String key, String defaultValue) throws JSONException {
		if (src.has(key)) {
			String string = src.getString(key);
			return string == null ? defaultValue : string;
		} else {
			return defaultValue;
		}
	}

	public static Map<String, String> optStringMap(JSONObject src, String key) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		if (src.has(key)) {
			JSONObject jsonMap = src.getJSONObject(key);
			Iterator<String> iter = jsonMap.keys();
			while (iter.hasNext()) {
				String k = iter.next();
				map.put(k, jsonMap.getString(k));
			}
		}
		return map;
	}

	/**
	 * Accepts a Boolean, or an Integer where only values above 0 count as true. Any other type,
	 * such as the string "true", throws.
	 */
	public static boolean optBoolean(JSONObject src, String key, boolean defaultValue) throws JSONException {
		if (src.has(key)) {
			Object obj = src.get(key);
			if (obj instanceof Boolean) {
				return (boolean) obj;
			} else if (obj instanceof Integer) {
				return ((int) obj) > 0;
			} else {
				throw new JSONException("Unexpected type for " + key + " " + obj.getClass().getSimpleName());
			} 
		} else {
			return defaultValue;
		}
	}

}
