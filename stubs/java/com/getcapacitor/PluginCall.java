// Stand-in for Capacitor's PluginCall: its callback id and keep-alive flag; data holds the page's
// arguments; resolve(data) resolves the call, and the stand-in keeps what the page got in resolved.
package com.getcapacitor;

public class PluginCall {
    private String callbackId;
    private boolean keepAlive;
    public final JSObject data = new JSObject();
    public volatile JSObject resolved;

    public String getString(String name) { return data.optString(name, null); }

    public String getCallbackId() { return callbackId; }

    public boolean isKeptAlive() { return keepAlive; }

    /**
     * Only stores data in resolved; Capacitor's PluginCall sends it back to the web page.
     */
    public void resolve(JSObject data) { resolved = data; }
}
