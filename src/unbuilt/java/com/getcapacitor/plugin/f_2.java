/*
 * Wraps one of three deferred actions in a single Runnable. Each constructor fixes a kind tag and
 * stores two objects and a boolean in shared untyped fields. The run method later casts those
 * fields back according to the tag.
 */
package com.getcapacitor.plugin;

import android.content.Context;



import androidx.appcompat.app.AppCompatActivity;
import com.getcapacitor.PluginCall;
import pe.dorravex.app.DorravexNativePlugin;
import pe.dorravex.app.DriverLocationService;

import app.dorravex.g2_2;

public final class f_2 implements Runnable {
    /**
     * The meaning of first and second changes with kind. The casts in run succeed only because
     * each constructor pairs its kind with the matching argument types.
     */
    public final Object first;
    public final Object second;
    public final boolean flag;
    public final int kind;

    @Override
    public void run() {
        // Kind 0 forwards to SystemBars.c and kind 1 to handleResult. Any other value runs the
        // service branch.
        switch (this.kind) {
            case 0:
                SystemBars.c((SystemBars) this.first, (String) this.second, this.flag);
                return;
            case 1:
                DorravexNativePlugin.handleResult(this.flag, (AppCompatActivity) this.first, (PluginCall) this.second);
                return;
            default:
                // The kind 2 constructor stores the service in first and the context in second, so
                // these casts match that order.
                DriverLocationService self = (DriverLocationService) this.first;
                boolean isSharing = this.flag;
                Context context = (Context) this.second;
                // A service not yet started is started with the flag as given. Once started, only
                // a true flag calls g2_2.b, and false does nothing.
                if (!self.started) {
                    self.start(isSharing);
                    return;
                } else if (isSharing) {
                    g2_2.b(12, context, true);
                    return;
                } else {
                    return;
                }
        }
    }

    public f_2(SystemBars bars, String name, boolean value) {
        this.kind = 0;
        this.first = bars;
        this.second = name;
        this.flag = value;
    }

    public f_2(boolean isGranted, AppCompatActivity host, PluginCall call) {
        this.kind = 1;
        this.flag = isGranted;
        this.first = host;
        this.second = call;
    }

    /**
     * Sets kind 2, which is caught by the default branch in run, so any kind other than 0 or 1 is
     * treated the same way.
     */
    public f_2(DriverLocationService self, boolean isSharing, Context context) {
        this.kind = 2;
        this.first = self;
        this.flag = isSharing;
        this.second = context;
    }
}
