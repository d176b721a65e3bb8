/*
 * Routes a callable-function result to one of eleven handleCallableResult lambdas in
 * DorravexNativePlugin, picked by kind, and passes each one the captured plugin call.
 */
package app.dorravex;

import com.google.firebase.functions.HttpsCallableResult;
import pe.dorravex.app.DorravexNativePlugin;

public final class PluginDispatcher implements kotlin.jvm.functions.Function1<Object, Object> {
    public final int kind;
    public final com.getcapacitor.PluginCall call;

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Kinds 0 through 9 call the handler with the same number. Kind 10 and any other value,
        // negative or above 10, fall to handler 10, so an out-of-range kind is never rejected.
        switch (this.kind) {
            case 0:
                // Every branch casts to HttpsCallableResult, so a result of another type throws
                // ClassCastException.
                return DorravexNativePlugin.lambda$handleCallableResult$0(this.call, (HttpsCallableResult) obj);
            case 1:
                return DorravexNativePlugin.lambda$handleCallableResult$1(this.call, (HttpsCallableResult) obj);
            case 2:
                return DorravexNativePlugin.lambda$handleCallableResult$2(this.call, (HttpsCallableResult) obj);
            case 3:
                return DorravexNativePlugin.lambda$handleCallableResult$3(this.call, (HttpsCallableResult) obj);
            case 4:
                return DorravexNativePlugin.lambda$handleCallableResult$4(this.call, (HttpsCallableResult) obj);
            case 5:
                return DorravexNativePlugin.lambda$handleCallableResult$5(this.call, (HttpsCallableResult) obj);
            case 6:
                return DorravexNativePlugin.lambda$handleCallableResult$6(this.call, (HttpsCallableResult) obj);
            case 7:
                return DorravexNativePlugin.lambda$handleCallableResult$7(this.call, (HttpsCallableResult) obj);
            case 8:
                return DorravexNativePlugin.lambda$handleCallableResult$8(this.call, (HttpsCallableResult) obj);
            case 9:
                return DorravexNativePlugin.lambda$handleCallableResult$9(this.call, (HttpsCallableResult) obj);
            default:
                return DorravexNativePlugin.lambda$handleCallableResult$10(this.call, (HttpsCallableResult) obj);
        }
    }

    /**
     * The constructor does not validate kind; its value matters only when invoke runs.
     */
    public PluginDispatcher(com.getcapacitor.PluginCall call, int kind) {
        this.kind = kind;
        this.call = call;
    }
}
