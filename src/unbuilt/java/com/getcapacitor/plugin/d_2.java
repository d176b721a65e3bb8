/*
 * Defers one of two static SystemBars operations, chosen by kind, with a fixed label and plugin
 * call, so it can run later as a Runnable.
 */
package com.getcapacitor.plugin;

import com.getcapacitor.PluginCall;

public final class d_2 implements Runnable {
    public final int kind;
    public final SystemBars bars;
    public final String label;
    public final PluginCall call;

    @Override
    public void run() {
        // Kind 0 calls SystemBars.i; any other value calls SystemBars.f.
        switch (this.kind) {
            case 0:
                SystemBars.i(this.bars, this.label, this.call);
                return;
            default:
                SystemBars.f(this.bars, this.label, this.call);
                return;
        }
    }

    public d_2(SystemBars bars, String label, PluginCall call, int kind) {
        this.kind = kind;
        this.bars = bars;
        this.label = label;
        this.call = call;
    }
}
