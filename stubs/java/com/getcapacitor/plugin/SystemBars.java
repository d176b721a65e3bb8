// Stand-in for Capacitor's SystemBars plugin (obfuscated members): e() applies a bar style or
// visibility that the web page asked for; the Robolectric host has no system bars, so it only
// logs the request.
package com.getcapacitor.plugin;

import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

public class SystemBars extends Plugin {
    public static void e(SystemBars bars, String first, String second, PluginCall call) {
        Log.i("SystemBars", "request " + first + " " + second);
    }

    /** A step of the plugin under R8's name (androidx.activity.n kind 9). */
    public static void h(SystemBars bars) {}
}
