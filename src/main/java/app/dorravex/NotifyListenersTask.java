/*
 * Runnable posted by EventNotifier that delivers one event to a plugin's listeners. It rechecks
 * app visibility when it runs and logs any failure instead of letting it escape.
 */
package app.dorravex;

import com.getcapacitor.JSObject;

import pe.dorravex.app.DorravexNativePlugin;

import errors.ErrorLog;

public final class NotifyListenersTask implements Runnable {
    public final boolean visibleOnly;
    public final DorravexNativePlugin plugin;
    public final String eventName;
    public final JSObject data;
    /**
     * Passed unchanged to Capacitor's notifyListeners.
     */
    public final boolean retainUntilConsumed;

    public NotifyListenersTask(boolean visibleOnly, DorravexNativePlugin plugin, String eventName, JSObject data, boolean retainUntilConsumed) {
        this.visibleOnly = visibleOnly;
        this.plugin = plugin;
        this.eventName = eventName;
        this.data = data;
        this.retainUntilConsumed = retainUntilConsumed;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The app may have been hidden between posting and running, so a visible-only event is
        // dropped here as well.
        if (this.visibleOnly) {
            if (!DorravexNativePlugin.appVisible) {
                return;
            }
        }
        try {
            plugin.notifyListeners(eventName, data, retainUntilConsumed);
        } catch (Throwable th) {
            ErrorLog.log(th);
        }
    }
}
