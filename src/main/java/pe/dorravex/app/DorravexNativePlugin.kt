package pe.dorravex.app

import android.os.Handler
import android.os.Looper
import app.dorravex.EventNotifier
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import java.lang.ref.WeakReference

/** The app's own Capacitor plugin: the native side of the web page. */
class DorravexNativePlugin : Plugin() {
    override fun load() {
        activePlugin = WeakReference(this)
    }

    override fun handleOnResume() {
        appVisible = true
    }

    override fun handleOnPause() {
        appVisible = false
    }

    public override fun notifyListeners(eventName: String, data: JSObject, retainUntilConsumed: Boolean) {
        super.notifyListeners(eventName, data, retainUntilConsumed)
    }

    companion object {
        /** The loaded plugin, held weakly so a destroyed activity can be collected. */
        @JvmField
        var activePlugin: WeakReference<DorravexNativePlugin>? = null

        /** Whether the app's activity is in the foreground. */
        @JvmField
        @Volatile
        var appVisible = false

        /** Events reach the web page on the main looper. */
        @JvmField
        val `EVENT_HANDLER$delegate`: Lazy<Handler> = lazy { Handler(Looper.getMainLooper()) }

        @JvmStatic
        fun emitEvent(name: String, data: JSObject, retainUntilConsumed: Boolean, visibleOnly: Boolean) =
            EventNotifier.notifyEvent(name, data, retainUntilConsumed, visibleOnly)
    }
}
