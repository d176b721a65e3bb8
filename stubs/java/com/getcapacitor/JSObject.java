// Stand-in for Capacitor's JSObject: a JSON object handed between the plugin and the web page; its put
// overloads return the JSObject itself.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    /**
     * A JSONException (a NaN double, say) throws IllegalArgumentException here; Capacitor's
     * JSObject ignores it.
     */
    private JSObject set(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public JSObject put(String key, String value) { return set(key, value); }

    public JSObject put(String key, boolean value) { return set(key, value); }

    public JSObject put(String key, long value) { return set(key, value); }

    public JSObject put(String key, double value) { return set(key, value); }

    public JSObject put(String key, int value) { return set(key, value); }
}
