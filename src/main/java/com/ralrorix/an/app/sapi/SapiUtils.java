/*
 * Helpers for the optional values of the settings classes. In JSON, a missing key or JSON null
 * reads as Java null, and a null value is omitted on write unless nullIfNull asks for an explicit
 * JSON null. In the stream format, a presence flag precedes the value.
 */
package com.ralrorix.an.app.sapi;

import com.bellenor.liban.base.ApiDataIO;

import org.json.JSONException;
import org.json.JSONObject;

class SapiUtils {
	/**
	 * isNull is true both for a missing key and for JSON null, so either case yields null; a
	 * present value of the wrong type throws JSONException.
	 */
	static Boolean optBoolean(JSONObject obj, String key) throws JSONException { return obj.isNull(key) ? null : obj.getBoolean(key); }
	static String optString(JSONObject obj, String key) throws JSONException { return obj.isNull(key) ? null : obj.getString(key); }
	static Integer optInt(JSONObject obj, String key) throws JSONException { return obj.isNull(key) ? null : obj.getInt(key); }

	static void putOpt(JSONObject obj, String key, Boolean value) throws JSONException { if (value != null) obj.put(key, value.booleanValue()); }
	static void putOpt(JSONObject obj, String key, String value) throws JSONException { putOpt(obj, key, value, false); }
	/**
	 * With nullIfNull set, a null value writes JSONObject.NULL so the key is sent explicitly;
	 * otherwise the key is left out.
	 */
	static void putOpt(JSONObject obj, String key, String value, boolean nullIfNull) throws JSONException { if (value != null) obj.put(key, value); else if (nullIfNull) obj.put(key, JSONObject.NULL); }
	static void putOpt(JSONObject obj, String key, Integer value) throws JSONException { putOpt(obj, key, value, false); }
	static void putOpt(JSONObject obj, String key, Integer value, boolean nullIfNull) throws JSONException { if (value != null) obj.put(key, value.intValue()); else if (nullIfNull) obj.put(key, JSONObject.NULL); }

	/**
	 * Writes a presence flag and then, only when present, the value. This matches the reader
	 * pattern in.readBoolean() ? in.readBoolean() : null.
	 */
	static void writeOpt(ApiDataIO.ApiDataOutput out, Boolean value) {
		if (out.write(value != null)) {
			out.write(value.booleanValue()); // We write here non-null value only
		}
	}
}
