// Stand-in for Crashlytics' queued log-entry task (obfuscated e6.o_2): it writes an entry at its
// time since the core started (the entry's text is not handed to it).
package e6;

import android.util.Log;

import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;

public final class o_2 implements Runnable {
    private final long elapsedMs;

    public o_2(CrashlyticsCore core, long elapsedMs) { this.elapsedMs = elapsedMs; }

    @Override
    public void run() { Log.i("Crashlytics", "log entry at +" + elapsedMs + " ms"); }
}
