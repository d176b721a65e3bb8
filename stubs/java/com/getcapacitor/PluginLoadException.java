// Stand-in for Capacitor's PluginLoadException.
package com.getcapacitor;

public class PluginLoadException extends Exception {
    public PluginLoadException(String message) { super(message); }
}
