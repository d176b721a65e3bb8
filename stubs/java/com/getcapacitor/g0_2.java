// Stand-in for Capacitor's PluginHandle (obfuscated com.getcapacitor.g0_2): a() runs the plugin
// method of that name for a call.
package com.getcapacitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class g0_2 {
    private final Plugin plugin;

    public g0_2(Plugin plugin) { this.plugin = plugin; }

    public void a(e0_2 call, String methodName) throws h0_2, s_2 {
        if (plugin == null) throw new h0_2("Plugin is not loaded");
        Method method;
        try {
            method = plugin.getClass().getMethod(methodName, e0_2.class);
        } catch (NoSuchMethodException e) {
            throw new s_2("No method " + methodName + " found for plugin " + plugin.getClass().getName());
        }
        try {
            method.invoke(plugin, call);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
