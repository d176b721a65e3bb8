/*
 * Adapts a callable-function result to one of three static DorravexNativePlugin handlers, passing
 * along the captured plugin call and string value. invoke casts its argument to
 * HttpsCallableResult, so a value of any other type throws ClassCastException.
 */
package app.dorravex;

import com.google.firebase.functions.HttpsCallableResult;
import pe.dorravex.app.DorravexNativePlugin;

public final class PluginCallAdapter implements kotlin.jvm.functions.Function1<Object, Object> {
    public final int kind;
    public final com.getcapacitor.PluginCall call;
    public final String value;

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // kind 0 selects the ride summary handler, 1 the ride function result handler, and any
        // other value the support callable handler.
        switch (this.kind) {
            case 0:
                return DorravexNativePlugin.lambda$fetchDriverRideSummary$185(this.call, this.value, (HttpsCallableResult) obj);
            case 1:
                return DorravexNativePlugin.lambda$onRideFunctionResult$197(this.call, this.value, (HttpsCallableResult) obj);
            default:
                return DorravexNativePlugin.lambda$onSupportCallableComplete$194(this.call, this.value, (HttpsCallableResult) obj);
        }
    }

    public PluginCallAdapter(com.getcapacitor.PluginCall call, String value, int kind) {
        this.kind = kind;
        this.call = call;
        this.value = value;
    }
}
