package com.elvetia.comm.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the liveness vendor's option helpers: typed reads from an options map with
 * defaults, and the Authorization header (HTTP Basic of app id and key).
 */
public class FOSCommons {

    public static String getString(Map<String, Object> map, String key, String def) {
        Object value = map == null ? null : map.get(key);
        return value == null ? def : value.toString();
    }

    public static boolean getBoolean(Map<String, Object> map, String key, boolean def) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value == null ? def : Boolean.parseBoolean(value.toString());
    }

    public static int getInt(Map<String, Object> map, String key, int def) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? def : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String getHeader(String appId, String appKey) {
        byte[] pair = (appId + ":" + appKey).getBytes(StandardCharsets.UTF_8);
        return "Basic " + Base64.encodeToString(pair, Base64.NO_WRAP);
    }
}
