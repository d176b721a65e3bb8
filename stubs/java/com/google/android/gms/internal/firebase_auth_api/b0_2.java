// Stand-in for a merged library runnable (obfuscated b0_2); kinds 19 and 20 are ActivityRecreator's:
// 19 hands the recreating activity's token to its callbacks, 20 unregisters the callbacks.
package com.google.android.gms.internal.firebase_auth_api;

import android.app.Application;
import androidx.core.app.ActivityRecreator;

public final class b0_2 implements Runnable {
    private final Object a;
    private final Object b;
    private final int kind;

    public b0_2(Object a, Object b, int kind, boolean flag) {
        this.a = a;
        this.b = b;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 19) ((ActivityRecreator.LifecycleCheckCallbacks) a).currentlyRecreatingToken = b;
        else if (kind == 20) ((Application) a).unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) b);
    }
}
