package app.dorravex;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * Captures the key and value so the driver registration session handler gets them along with the
 * result.
 */
public final class PluginKeyValueFunction implements kotlin.jvm.functions.Function1<Object, Object> {
    public final DorravexNativePlugin plugin;
    public final com.getcapacitor.PluginCall call;
    public final String key;
    public final String value;

    @Override // ia.l_2
    public final Object invoke(Object obj) {
        String str = this.value;
        return DorravexNativePlugin.lambda$requestDriverRegistrationSession$66(this.plugin, this.call, this.key, str, (com.google.firebase.appcheck.AppCheckToken) obj);
    }

    public PluginKeyValueFunction(DorravexNativePlugin plugin, com.getcapacitor.PluginCall call, String key, String value) {
        this.plugin = plugin;
        this.call = call;
        this.key = key;
        this.value = value;
    }
}
