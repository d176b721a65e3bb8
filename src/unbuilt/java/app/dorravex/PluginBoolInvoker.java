/*
 * Forwards a callable result to the offer function result handler with the captured plugin call
 * and boolean flag unchanged. invoke casts its argument to HttpsCallableResult.
 */
package app.dorravex;

import com.google.firebase.functions.HttpsCallableResult;
import pe.dorravex.app.DorravexNativePlugin;

public final class PluginBoolInvoker implements ia.l_2 {
    public final com.getcapacitor.PluginCall call;
    public final boolean enabled;

    @Override // ia.l_2
    public final Object invoke(Object obj) {
        boolean z = this.enabled;
        return DorravexNativePlugin.lambda$onOfferFunctionResult$181(this.call, z, (HttpsCallableResult) obj);
    }

    public PluginBoolInvoker(com.getcapacitor.PluginCall call, boolean enabled) {
        this.call = call;
        this.enabled = enabled;
    }
}
