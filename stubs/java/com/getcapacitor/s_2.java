// Stand-in for Capacitor's InvalidPluginMethodException (obfuscated com.getcapacitor.s_2).
package com.getcapacitor;

public class s_2 extends Exception {
    public s_2(String message) { super(message); }
}
