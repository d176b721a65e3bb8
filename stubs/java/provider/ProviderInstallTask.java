// Stand-in for Play services' ProviderInstaller.installIfNeededAsync task
// (provider.ProviderInstallTask): there is no Play services provider to install here; the
// platform's own security provider stays, and the listener hears so on the main thread.
package provider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import security.InstallListener;

public final class ProviderInstallTask {
    private final InstallListener listener;

    public ProviderInstallTask(Context context, InstallListener listener) { this.listener = listener; }

    /**
     * Always reports success; the failure callback is never called.
     */
    public void execute() { new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled); }
}
