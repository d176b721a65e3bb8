// Stand-in for a Credential Manager sign-in controller (obfuscated r0.e_2): f() is its caller's
// callback (here the controller itself), whose d(error) reports a failure.
package r0;

import android.util.Log;

public class e_2 {
    public e_2 f() { return this; }

    public void d(Object error) { Log.w("CredentialManager", String.valueOf(error)); }
}
