// Stand-in for Capacitor's Bridge (obfuscated com.getcapacitor.e_2): it owns the WebView, loads the
// app's start page, and loads the plugin classes the builder lists.
package com.getcapacitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import startup.j_2;

public class e_2 {
    /** The page the bridge shows first: the web app the host serves from its assets. */
    public static final String START_URL = "https://localhost/";

    public final j_2 activity;
    public final Context b;
    public final WebView k;
    public final List<Plugin> plugins = new ArrayList<>();
    /** Calls kept alive for later results, by callback id. */
    public final Map<String, e0_2> w = new HashMap<>();

    @SuppressLint("SetJavaScriptEnabled")
    e_2(j_2 activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.b = activity;
        this.k = new WebView(activity);
        k.getSettings().setJavaScriptEnabled(true);
        k.getSettings().setDomStorageEnabled(true);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create plugin " + pluginClass.getName(), e);
            }
        }
        k.loadUrl(START_URL);
        for (Plugin plugin : plugins) plugin.load();
    }

    void onStart() { for (Plugin p : plugins) p.handleOnStart(); }
    void onResume() { for (Plugin p : plugins) p.handleOnResume(); }
    void onPause() { for (Plugin p : plugins) p.handleOnPause(); }
    void onStop() { for (Plugin p : plugins) p.handleOnStop(); }
    void onDestroy() {
        for (Plugin p : plugins) p.handleOnDestroy();
        k.destroy();
    }

    /** Stand-in for Capacitor's Bridge.Builder: the activity fills {@code c} with plugin classes. */
    public static class Builder {
        public final ArrayList<Class<? extends Plugin>> c = new ArrayList<>();
        private final j_2 activity;

        public Builder(j_2 activity) { this.activity = activity; }

        public e_2 create() { return new e_2(activity, c); }
    }
}
