package com.midarex.nativeprinter.support;

import com.alibaba.fastjson.JSONObject;

/**
 * Reads JS options without throwing: a null object, a missing key or a value of the wrong kind
 * gives the default.
 */
public final class SafeJson {
    private SafeJson() {
    }

    public static String getString(JSONObject object, String key, String def) {
        Object value = object == null ? null : object.get(key);
        return value == null ? def : String.valueOf(value);
    }

    /**
     * Numbers sent as text, such as "300", are read too.
     */
    public static int getInt(JSONObject object, String key, int def) {
        Object value = object == null ? null : object.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException ignored) {
            return def;
        }
    }
}
