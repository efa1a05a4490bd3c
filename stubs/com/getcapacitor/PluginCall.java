// Stand-in for Capacitor's Android library: only what this project calls, written from its callers.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;

/**
 * One call from the web layer: its data, and its outcome, which the first resolve or reject
 * delivers to the caller from whatever thread it comes.
 */
public class PluginCall {
    /** The outcome of a rejected call, as the web layer receives it. */
    public static final class Rejection extends Exception {
        public final String code;

        Rejection(String message, String code) {
            super(message);
            this.code = code;
        }
    }

    private final JSObject data;
    private final CompletableFuture<JSObject> outcome;

    PluginCall(JSObject data, CompletableFuture<JSObject> outcome) {
        this.data = data;
        this.outcome = outcome;
    }

    public String getString(String key) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Double getDouble(String key, Double defaultValue) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    public JSArray getArray(String key) {
        Object value = data.opt(key);
        return value instanceof JSONArray ? new JSArray((JSONArray) value) : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        outcome.complete(value);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        outcome.completeExceptionally(new Rejection(message, code));
    }
}
