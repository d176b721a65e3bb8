// Stand-in for Capacitor's Plugin base class: it gives the plugin its bridge and activity, starts
// an activity for a call and hands its result to the named plugin method, and records each event
// that notifyListeners hands to the web page.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.h0_2;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
    protected Bridge bridge;
    private ActivityResultLauncher<Object> activityLauncher;
    private PluginCall resultCall;
    private String resultCallbackName;

    void setBridge(Bridge bridge) { this.bridge = bridge; }

    public Bridge getBridge() { return bridge; }

    public AppCompatActivity getActivity() { return bridge.activity; }

    public Context getContext() { return bridge.context; }

    public void load() {}

    /**
     * Starts intent for call; its result goes to this plugin's method callbackName(PluginCall,
     * ActivityResult), as Capacitor's @ActivityCallback methods get it.
     */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        if (activityLauncher == null) {
            activityLauncher = getActivity().registerForActivityResult(new h0_2(3), result -> {
                try {
                    Method callback = getClass().getDeclaredMethod(resultCallbackName, PluginCall.class, ActivityResult.class);
                    callback.setAccessible(true);
                    callback.invoke(this, resultCall, result);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("No activity callback " + resultCallbackName, e);
                }
            });
        }
        resultCall = call;
        resultCallbackName = callbackName;
        activityLauncher.launch(intent);
    }

    protected void handleOnStart() {}

    protected void handleOnResume() {}

    protected void handleOnPause() {}

    protected void handleOnStop() {}

    protected void handleOnDestroy() {}

    /**
     * This stub only appends the event to sentEvents; Capacitor's Plugin sends it to the web
     * page's listeners.
     */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        sentEvents.add(new SentEvent(eventName, data, retainUntilConsumed));
    }
}
