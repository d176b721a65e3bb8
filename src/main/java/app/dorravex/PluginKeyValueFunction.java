package app.dorravex;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * Captures the registration session's token and url so the driver registration session handler
 * gets them along with the App Check token.
 */
public final class PluginKeyValueFunction implements kotlin.jvm.functions.Function1<Object, Object> {
    public final DorravexNativePlugin plugin;
    public final com.getcapacitor.PluginCall call;
    public final String registrationToken;
    public final String registrationUrl;

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return DorravexNativePlugin.lambda$requestDriverRegistrationSession$66(this.plugin, this.call, this.registrationToken, this.registrationUrl, (com.google.firebase.appcheck.AppCheckToken) obj);
    }

    public PluginKeyValueFunction(DorravexNativePlugin plugin, com.getcapacitor.PluginCall call, String registrationToken, String registrationUrl) {
        this.plugin = plugin;
        this.call = call;
        this.registrationToken = registrationToken;
        this.registrationUrl = registrationUrl;
    }
}
