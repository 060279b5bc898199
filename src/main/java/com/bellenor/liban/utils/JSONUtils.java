package com.bellenor.liban.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Readers of optional JSON values that give an empty value instead of null when the key is
 * missing or JSON null.
 */
public class JSONUtils {
    public static String optStringNotNull(JSONObject obj, String key) {
        return obj.isNull(key) ? "" : obj.optString(key);
    }

    public static JSONObject optJSONObjectNotNull(JSONObject obj, String key) {
        JSONObject o = obj.optJSONObject(key);
        return o != null ? o : new JSONObject();
    }

    public static JSONArray optJSONArrayNotNull(JSONObject obj, String key) {
        JSONArray a = obj.optJSONArray(key);
        return a != null ? a : new JSONArray();
    }
}
