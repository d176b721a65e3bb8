// Stand-in for AndroidX WorkManager's network-constraint callback (obfuscated app.work.e_2), a
// ConnectivityManager.NetworkCallback.
package app.work;

import android.net.ConnectivityManager;

public class e_2 extends ConnectivityManager.NetworkCallback {
}
