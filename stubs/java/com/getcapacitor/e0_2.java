// Stand-in for Capacitor's PluginCall (obfuscated com.getcapacitor.e0_2): c is the callback id, f keep-alive;
// data holds the page's arguments; k(data) resolves the call, and the stand-in keeps what the page
// got in resolved.
package com.getcapacitor;

public class e0_2 {
    public String c;
    public boolean f;
    public final JSObject data = new JSObject();
    public volatile JSObject resolved;

    public String getString(String name) { return data.optString(name, null); }

    public void k(JSObject data) { resolved = data; }
}
