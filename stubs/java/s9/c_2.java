// Stand-in for Capacitor's Logger (obfuscated s9.c_2): l() logs an error.
package s9;

import android.util.Log;

public final class c_2 {
    private c_2() {}

    public static void l(String message, Throwable error) { Log.e("Capacitor", message, error); }
}
