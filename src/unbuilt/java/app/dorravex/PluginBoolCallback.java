/*
 * Two-argument function that unboxes both arguments as booleans and passes them, with the captured
 * plugin and call, to DorravexNativePlugin.getOfferSpeechSettingsResult.
 */
package app.dorravex;

import functions.BiPluginFunction;

import pe.dorravex.app.DorravexNativePlugin;

public final class PluginBoolCallback implements BiPluginFunction {
    public final DorravexNativePlugin plugin;
    public final com.getcapacitor.PluginCall call;

    public PluginBoolCallback(DorravexNativePlugin plugin, com.getcapacitor.PluginCall call) {
        this.plugin = plugin;
        this.call = call;
    }

    @Override // functions.BiPluginFunction
    public final Object invoke(Object obj, Object obj2) {
        // Each argument must be a non-null Boolean, or the call throws before the plugin is
        // reached.
        boolean booleanValue = ((Boolean) obj).booleanValue();
        boolean booleanValue2 = ((Boolean) obj2).booleanValue();
        return DorravexNativePlugin.getOfferSpeechSettingsResult(this.plugin, this.call, booleanValue, booleanValue2);
    }
}
