// Stand-in for Play services' ProviderInstaller.ProviderInstallListener implementation
// (security.InstallListener): it logs the outcome of the security provider install.
package security;

import android.content.Intent;
import android.util.Log;

public class InstallListener {
    public void onProviderInstalled() { Log.d("ProviderInstaller", "Security provider installed"); }

    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        Log.w("ProviderInstaller", "Security provider install failed: " + errorCode);
    }
}
