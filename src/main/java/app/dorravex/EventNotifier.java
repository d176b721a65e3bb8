/*
 * Sends a named event to the plugin's listeners by posting a NotifyListenersTask to
 * DorravexNativePlugin's event handler. The event is dropped when no plugin is reachable or, for
 * visible-only events, when the app is hidden.
 */
package app.dorravex;

import com.getcapacitor.JSObject;

import java.lang.ref.Reference;

import pe.dorravex.app.DorravexNativePlugin;

public final class EventNotifier {
    public static void notifyEvent(String eventName, JSObject data, boolean retainUntilConsumed, boolean visibleOnly) {
        DorravexNativePlugin dorravexNativePlugin;
        // Visibility is checked here and again when the task runs, because it can change before
        // the posted task executes.
        if (visibleOnly) {
            if (!DorravexNativePlugin.appVisible) {
                return;
            }
        }
        Reference<DorravexNativePlugin> reference = DorravexNativePlugin.activePlugin;
        // A missing reference and a cleared one both drop the event silently.
        if (reference == null || (dorravexNativePlugin = reference.get()) == null) {
            return;
        }
        DorravexNativePlugin.EVENT_HANDLER$delegate.getValue().post(new NotifyListenersTask(visibleOnly, dorravexNativePlugin, eventName, data, retainUntilConsumed));
    }
}
