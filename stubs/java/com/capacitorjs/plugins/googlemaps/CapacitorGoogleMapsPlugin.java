// Stand-in for the Capacitor Google Maps plugin (obfuscated members): n() is a step of one of its
// calls.
package com.capacitorjs.plugins.googlemaps;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

public class CapacitorGoogleMapsPlugin extends Plugin {
    public static void n(PluginCall call) {}
}
