// Stand-in for Capacitor's Android library: only what this project calls, written from its callers.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getString is not overridden, so a missing key throws; Capacitor's JSObject gives null.
 */
public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        try {
            super.put(key, value);
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
        return this;
    }
}
