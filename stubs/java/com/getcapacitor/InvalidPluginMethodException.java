// Stand-in for Capacitor's InvalidPluginMethodException.
package com.getcapacitor;

public class InvalidPluginMethodException extends Exception {
    public InvalidPluginMethodException(String message) { super(message); }
}
