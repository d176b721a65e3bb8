// Stand-in for Firebase Functions' FirebaseFunctions (obfuscated app.common.z7_2): a() is
// getInstance and d(name) getHttpsCallable. A call reaches the in-process replacement of the app's
// backend (backend.CallableFunctions) as the signed-in user, and fails as UNAVAILABLE while the
// device has no validated network.
package app.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import backend.CallableFunctions;
import j7.g_2;
import j7.h;
import j7.o_2;

public final class z7_2 {
    private final Context context;

    private z7_2(Context context) { this.context = context; }

    public static z7_2 a() {
        FirebaseApp app = FirebaseApp.getInstance();
        return app.get(z7_2.class, () -> new z7_2(app.getApplicationContext()));
    }

    public Reference d(String name) { return new Reference(name); }

    private boolean online() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Stand-in for HttpsCallableReference: T(seconds) is withTimeout, m(data) is call. The
     * in-process backend answers at once, so no call runs into its timeout.
     */
    public final class Reference {
        private final String name;

        Reference(String name) { this.name = name; }

        public Reference T(long seconds) { return this; }

        public Task<o_2> m(Object data) {
            if (!online()) return Tasks.forException(new h("UNAVAILABLE", g_2.UNAVAILABLE, null));
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            try {
                return Tasks.forResult(new o_2(CallableFunctions.get().call(name, data, user == null ? null : user.getUid())));
            } catch (h error) {
                return Tasks.forException(error);
            }
        }
    }
}
