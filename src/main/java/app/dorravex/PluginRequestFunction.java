/*
 * Passes the result of a driver call snapshot step to one of two DorravexNativePlugin lambdas,
 * along with the captured plugin, Firebase user and plugin call. The constructor used fixes kind,
 * and the two differ only in parameter order.
 */
package app.dorravex;

import pe.dorravex.app.DorravexNativePlugin;

public final class PluginRequestFunction implements kotlin.jvm.functions.Function1<Object, Object> {
    public final int kind;
    public final com.google.firebase.auth.FirebaseUser user;
    public final com.getcapacitor.PluginCall call;
    public final DorravexNativePlugin plugin;

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // Kind 0 expects a String and kind 1 a Void, so the argument must match the
                // constructor that was chosen.
                return DorravexNativePlugin.lambda$onDriverCallSnapshot$80(this.plugin, this.user, this.call, (String) obj);
            default:
                return DorravexNativePlugin.lambda$onDriverCallSnapshot$81(this.user, this.call, this.plugin, (Void) obj);
        }
    }

    /**
     * Plugin-first order gives kind 0.
     */
    public PluginRequestFunction(DorravexNativePlugin plugin, com.google.firebase.auth.FirebaseUser user, com.getcapacitor.PluginCall call) {
        this.kind = 0;
        this.plugin = plugin;
        this.user = user;
        this.call = call;
    }

    /**
     * User-first order gives kind 1.
     */
    public PluginRequestFunction(com.google.firebase.auth.FirebaseUser user, com.getcapacitor.PluginCall call, DorravexNativePlugin plugin) {
        this.kind = 1;
        this.user = user;
        this.call = call;
        this.plugin = plugin;
    }
}
