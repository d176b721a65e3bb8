// Stand-in for Capacitor's BridgeActivity (obfuscated com.getcapacitor.f_2): it builds the bridge
// from the plugin list in G, shows the bridge's WebView, and passes lifecycle changes to the plugins.
package com.getcapacitor;

import android.os.Bundle;

import startup.j_2;

public class f_2 extends j_2 {
    /** The bridge, created in onCreate. */
    public e_2 D;
    /** The bridge builder; subclasses add plugin classes to {@code G.c} before onCreate. */
    public final e_2.Builder G = new e_2.Builder(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        D = G.create();
        setContentView(D.k);
    }

    @Override
    protected void onStart() {
        super.onStart();
        D.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        D.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        D.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        D.onStop();
    }

    @Override
    protected void onDestroy() {
        if (D != null) D.onDestroy();
        super.onDestroy();
    }
}
