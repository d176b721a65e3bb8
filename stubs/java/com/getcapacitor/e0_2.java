// Stand-in for Capacitor's PluginCall (obfuscated com.getcapacitor.e0_2): c is the callback id, f keep-alive.
package com.getcapacitor;

public class e0_2 {
    public String c;
    public boolean f;
}
