/*
 * Builds the JSON reply each JS callback receives: ok and error set the fixed fields, withMeta
 * adds extra entries and returns the same instance so calls chain, and toJsonString writes it all
 * out in insertion order.
 */
package com.midarex.nativeprinter.support;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The reply a JS callback receives. Meta entries are added after the fixed fields, and a later
 * withMeta for the same key replaces the earlier value.
 */
public final class PluginResult {
    public final boolean success;
    private final int code;
    private final String message;
    private final boolean connected;
    private final String deviceId;
    private final String deviceName;
    private final Map<String, Object> meta = new LinkedHashMap<>();

    private PluginResult(boolean success, int code, String message, boolean connected, String deviceId, String deviceName) {
        this.success = success;
        this.code = code;
        // Null message, deviceId and deviceName become "", so the JSON always carries strings for
        // them.
        this.message = message == null ? "" : message;
        this.connected = connected;
        this.deviceId = deviceId == null ? "" : deviceId;
        this.deviceName = deviceName == null ? "" : deviceName;
    }

    public static PluginResult ok(boolean connected, String deviceId, String deviceName, String message) {
        return new PluginResult(true, 0, message, connected, deviceId, deviceName);
    }

    public static PluginResult error(int code, String message) {
        // An error reply always says connected=false with empty device fields, whatever the link's
        // real state.
        return new PluginResult(false, code, message, false, "", "");
    }

    public PluginResult withMeta(String key, Object value) {
        meta.put(key, value);
        return this;
    }

    public String toJsonString() {
        // The ordered JSONObject keeps put order; because putAll runs last, a meta key such as
        // "message" overwrites the fixed field.
        JSONObject json = new JSONObject(true);
        json.put("success", success);
        json.put("code", code);
        json.put("message", message);
        json.put("connected", connected);
        json.put("deviceId", deviceId);
        json.put("deviceName", deviceName);
        json.putAll(meta);
        return json.toJSONString();
    }
}
