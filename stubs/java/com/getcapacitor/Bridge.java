// Stand-in for Capacitor's Bridge: it owns the WebView, loads the app's start page, and loads the
// plugin classes the builder lists.
package com.getcapacitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    /** The page the bridge shows first: the web app the host serves from its assets. */
    public static final String START_URL = "https://localhost/";

    public final AppCompatActivity activity;
    public final Context context;
    public final WebView webView;
    public final List<Plugin> plugins = new ArrayList<>();
    /** Calls kept alive for later results, by callback id. */
    public final Map<String, PluginCall> savedCalls = new HashMap<>();

    @SuppressLint("SetJavaScriptEnabled")
    Bridge(AppCompatActivity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.context = activity;
        this.webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create plugin " + pluginClass.getName(), e);
            }
        }
        webView.loadUrl(START_URL);
        for (Plugin plugin : plugins) plugin.load();
    }

    void onStart() { for (Plugin p : plugins) p.handleOnStart(); }
    void onResume() { for (Plugin p : plugins) p.handleOnResume(); }
    void onPause() { for (Plugin p : plugins) p.handleOnPause(); }
    void onStop() { for (Plugin p : plugins) p.handleOnStop(); }
    void onDestroy() {
        for (Plugin p : plugins) p.handleOnDestroy();
        webView.destroy();
    }

    /** Stand-in for Capacitor's Bridge.Builder: the activity fills {@code plugins} with plugin classes. */
    public static class Builder {
        /**
         * A public list here; Capacitor's Builder takes plugin classes through addPlugin() and
         * addPlugins().
         */
        public final ArrayList<Class<? extends Plugin>> plugins = new ArrayList<>();
        private final AppCompatActivity activity;

        public Builder(AppCompatActivity activity) { this.activity = activity; }

        public Bridge create() { return new Bridge(activity, plugins); }
    }
}
