/*
 * Adapts a Kotlin callback to a Play services OnSuccessListener. The success result is passed
 * uncast either to a DorravexNativePlugin handler chosen by kind or straight to the callback. The
 * kind and the callback must match, because each branch casts callback to the type that branch
 * expects.
 */
package app.dorravex;

import callbacks.ResultHandler;
import kotlin.jvm.functions.Function1;

import com.google.android.gms.tasks.OnSuccessListener;

import pe.dorravex.app.DorravexNativePlugin;

public final class ListenerAdapter implements OnSuccessListener {
    /**
     * Set by the constructor's caller. It must agree with the runtime type of callback, or
     * onSuccess throws ClassCastException when the task succeeds rather than when the adapter is
     * built.
     */
    public final int kind;
    /**
     * Held as a raw Function1 so one adapter class can carry many callback types; each branch
     * downcasts it.
     */
    public final Function1 callback;

    public ListenerAdapter(Function1 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public final void onSuccess(Object obj) {
        // Kinds 0 to 13 pass the result to a named DorravexNativePlugin handler. Kinds 14 to 18
        // invoke the callback directly. Kinds 19, 20 and any other value all invoke it as a
        // TextRecognitionCallback.
        switch (this.kind) {
            // These handlers receive the callback together with the raw result, so any conversion
            // of the result is left to them.
            case 0:
                DorravexNativePlugin.onDriverAccountState((PluginDispatcher) this.callback, obj);
                break;
            case 1:
                DorravexNativePlugin.onMyMembershipPaymentsListed((ResultCallback) this.callback, obj);
                break;
            case 2:
                DorravexNativePlugin.invokeRefreshFirebaseUserCallback((PluginRequestFunction) this.callback, obj);
                break;
            case 3:
                DorravexNativePlugin.invokeGetDriverDailySummaryCallback((PluginDispatcher) this.callback, obj);
                break;
            case 4:
                DorravexNativePlugin.onSupportCallableResult((PluginCallAdapter) this.callback, obj);
                break;
            case 5:
                DorravexNativePlugin.invokeSimpleRideCallableListener((PluginDispatcher) this.callback, obj);
                break;
            case 6:
                DorravexNativePlugin.onMobileReleasePolicyResult((PluginDispatcher) this.callback, obj);
                break;
            case 7:
                DorravexNativePlugin.invokeSignInWithEmailCallback((PluginDispatchFunction) this.callback, obj);
                break;
            case 8:
                DorravexNativePlugin.invokeAcceptDriverTermsCallback((PluginDispatcher) this.callback, obj);
                break;
            case 9:
                DorravexNativePlugin.onDriverReadinessReported((ResultCallback) this.callback, obj);
                break;
            case 10:
                DorravexNativePlugin.invokeUpdateCommunicationPreferencesCallback((PluginDispatcher) this.callback, obj);
                break;
            case 11:
                // This is the only handler given the callback without a cast, so any Function1 is
                // accepted for kind 11.
                DorravexNativePlugin.acceptOperationalDevicePayload(this.callback, obj);
                break;
            case 12:
                DorravexNativePlugin.onDriverRideClosureSubmitted((PluginDispatcher) this.callback, obj);
                break;
            case 13:
                DorravexNativePlugin.invokeDriverNavigationRouteCallback((PluginDispatcher) this.callback, obj);
                break;
            case 14:
                ((ResultCallback) this.callback).invoke(obj);
                break;
            case 15:
                ((ResultHandler) this.callback).invoke(obj);
                break;
            case 16:
                // Unlike kinds 14, 15, 17 and 18, no cast is made here, so any Function1 works.
                this.callback.invoke(obj);
                break;
            case 17:
                ((ResultHandler) this.callback).invoke(obj);
                break;
            case 18: {
                ResultHandler handler = (ResultHandler) this.callback;
                handler.invoke(obj);
                break;
            }
            case 19: {
                TextRecognitionCallback textRecognitionCallback = (TextRecognitionCallback) this.callback;
                textRecognitionCallback.invoke(obj);
                break;
            }
            case 20: {
                TextRecognitionCallback textRecognitionCallback = (TextRecognitionCallback) this.callback;
                textRecognitionCallback.invoke(obj);
                break;
            }
            // An unknown kind does not fail at the switch. It fails only if callback is not a
            // TextRecognitionCallback, and then only once the task succeeds.
            default: {
                TextRecognitionCallback textRecognitionCallback = (TextRecognitionCallback) this.callback;
                textRecognitionCallback.invoke(obj);
                break;
            }
        }
    }
}
