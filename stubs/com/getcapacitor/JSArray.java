// Stand-in for Capacitor's Android library: only what this project calls, written from its callers.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JSArray extends JSONArray {
    JSArray(JSONArray items) {
        for (int i = 0; i < items.length(); i++) put(items.opt(i));
    }

    /** The elements as they are, strings or not. */
    public List<Object> toList() {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < length(); i++) items.add(opt(i));
        return items;
    }
}
