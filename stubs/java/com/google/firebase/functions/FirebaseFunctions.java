// Stand-in for Firebase Functions' FirebaseFunctions and its HttpsCallableReference. A call reaches the in-process replacement of the app's
// backend (backend.CallableFunctions) as the signed-in user, and fails as UNAVAILABLE while the
// device has no validated network.
package com.google.firebase.functions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.concurrent.TimeUnit;

import backend.CallableFunctions;

public final class FirebaseFunctions {
    private final Context context;

    private FirebaseFunctions(Context context) { this.context = context; }

    public static FirebaseFunctions getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        return app.get(FirebaseFunctions.class, () -> new FirebaseFunctions(app.getApplicationContext()));
    }

    public HttpsCallableReference getHttpsCallable(String name) { return new HttpsCallableReference(name); }

    private boolean online() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** A callable by name. The in-process backend answers at once, so no call runs into its timeout. */
    public final class HttpsCallableReference {
        private final String name;

        HttpsCallableReference(String name) { this.name = name; }

        public HttpsCallableReference withTimeout(long timeout, TimeUnit units) { return this; }

        public Task<HttpsCallableResult> call(Object data) {
            if (!online()) return Tasks.forException(new FirebaseFunctionsException("UNAVAILABLE", FirebaseFunctionsException.Code.UNAVAILABLE, null));
            // Only the uid reaches the backend, where Firebase sends the user's ID token.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            try {
                // data and the answer pass as the same objects, where Firebase encodes both as
                // JSON.
                return Tasks.forResult(new HttpsCallableResult(CallableFunctions.get().call(name, data, user == null ? null : user.getUid())));
            } catch (FirebaseFunctionsException error) {
                return Tasks.forException(error);
            }
        }
    }
}
