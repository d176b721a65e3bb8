// Stand-in for Capacitor's Plugin base class: it gives the plugin its bridge and activity, and
// records each event that notifyListeners hands to the web page.
package com.getcapacitor;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import startup.j_2;

public class Plugin {
    /** One event as it reached the web page. */
    public static final class SentEvent {
        public final String name;
        public final JSObject data;
        public final boolean retainUntilConsumed;

        SentEvent(String name, JSObject data, boolean retainUntilConsumed) {
            this.name = name;
            this.data = data;
            this.retainUntilConsumed = retainUntilConsumed;
        }
    }

    /** The events sent to the web page, oldest first. */
    public final List<SentEvent> sentEvents = new CopyOnWriteArrayList<>();
    protected e_2 bridge;

    void setBridge(e_2 bridge) { this.bridge = bridge; }

    public e_2 getBridge() { return bridge; }

    public j_2 getActivity() { return bridge.activity; }

    public Context getContext() { return bridge.b; }

    public void load() {}

    protected void handleOnStart() {}

    protected void handleOnResume() {}

    protected void handleOnPause() {}

    protected void handleOnStop() {}

    protected void handleOnDestroy() {}

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        sentEvents.add(new SentEvent(eventName, data, retainUntilConsumed));
    }
}
