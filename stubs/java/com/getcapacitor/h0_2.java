// Stand-in for Capacitor's PluginLoadException (obfuscated com.getcapacitor.h0_2).
package com.getcapacitor;

public class h0_2 extends Exception {
    public h0_2(String message) { super(message); }
}
