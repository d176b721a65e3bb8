// Stand-in for a Credential Manager controller (obfuscated t0.c_2): g() is its caller's callback
// (here the controller itself), whose d(error) reports a failure.
package t0;

import android.util.Log;

public class c_2 {
    public c_2 g() { return this; }

    public void d(Object error) { Log.w("CredentialManager", String.valueOf(error)); }
}
