// Stand-in for Capacitor's JSObject: a JSON object handed between the plugin and the web page.
// h, i, g, f and d are its put overloads under the names R8 gave them (obfuscated com.getcapacitor.v_2).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    private JSObject set(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public JSObject h(String key, String value) { return set(key, value); }

    public JSObject i(String key, boolean value) { return set(key, value); }

    public JSObject g(String key, long value) { return set(key, value); }

    public JSObject f(String key, double value) { return set(key, value); }

    public JSObject d(int value, String key) { return set(key, value); }
}
