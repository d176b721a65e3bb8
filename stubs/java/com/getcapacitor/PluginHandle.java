// Stand-in for Capacitor's PluginHandle: invoke() runs the plugin method of that name for a call.
package com.getcapacitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PluginHandle {
    private final Plugin plugin;

    public PluginHandle(Plugin plugin) { this.plugin = plugin; }

    public void invoke(PluginCall call, String methodName) throws PluginLoadException, InvalidPluginMethodException {
        if (plugin == null) throw new PluginLoadException("Plugin is not loaded");
        Method method;
        try {
            // Any public method taking a PluginCall matches here; Capacitor's PluginHandle only
            // invokes methods annotated @PluginMethod.
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            throw new InvalidPluginMethodException("No method " + methodName + " found for plugin " + plugin.getClass().getName());
        }
        try {
            method.invoke(plugin, call);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
