// Stand-in for Capacitor's BridgeActivity: it builds the bridge from the builder's plugin list, shows
// the bridge's WebView, and passes lifecycle changes to the plugins.
package com.getcapacitor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BridgeActivity extends AppCompatActivity {
    /** The bridge, created in onCreate. */
    public Bridge bridge;
    /** The bridge builder; subclasses add plugin classes to {@code bridgeBuilder.plugins} before onCreate. */
    public final Bridge.Builder bridgeBuilder = new Bridge.Builder(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = bridgeBuilder.create();
        setContentView(bridge.webView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bridge.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bridge.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        bridge.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        bridge.onStop();
    }

    @Override
    protected void onDestroy() {
        if (bridge != null) bridge.onDestroy();
        super.onDestroy();
    }
}
