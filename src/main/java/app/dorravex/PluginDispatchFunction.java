/*
 * Forwards a result, together with a captured string, plugin call and plugin, to one of two static
 * DorravexNativePlugin handlers. The constructor used fixes kind, and the two constructors differ
 * only in parameter order.
 */
package app.dorravex;

import java.util.Map;

import pe.dorravex.app.DorravexNativePlugin;

public final class PluginDispatchFunction implements kotlin.jvm.functions.Function1<Object, Object> {
    public final int kind;
    public final String value;
    public final com.getcapacitor.PluginCall call;
    public final DorravexNativePlugin plugin;

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // Kind 0 expects a Map and kind 1 an AuthResult; an argument of the wrong type
                // throws ClassCastException.
                return DorravexNativePlugin.lambda$ensureRideContextLoaded$177(this.value, this.call, this.plugin, (Map) obj);
            default:
                return DorravexNativePlugin.lambda$signInWithEmailPassword$30(this.plugin, this.call, this.value, (com.google.firebase.auth.AuthResult) obj);
        }
    }

    /**
     * Plugin-first order sets kind 1, the sign-in handler.
     */
    public PluginDispatchFunction(DorravexNativePlugin plugin, com.getcapacitor.PluginCall call, String value) {
        this.kind = 1;
        this.plugin = plugin;
        this.call = call;
        this.value = value;
    }

    /**
     * String-first order sets kind 0, the ride context handler.
     */
    public PluginDispatchFunction(String value, com.getcapacitor.PluginCall call, DorravexNativePlugin plugin) {
        this.kind = 0;
        this.value = value;
        this.call = call;
        this.plugin = plugin;
    }
}
