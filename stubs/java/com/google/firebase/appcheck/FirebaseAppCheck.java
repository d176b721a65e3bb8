// Stand-in for Firebase App Check (an attestation service): it hands out a fresh random token that
// is good for one hour, in place of the attestation provider's.
package com.google.firebase.appcheck;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseAppCheck {
    public static FirebaseAppCheck getInstance() {
        return FirebaseApp.getInstance().get(FirebaseAppCheck.class, FirebaseAppCheck::new);
    }

    /** The provider's token fetch. */
    public Task<AppCheckToken> fetchTokenFromProvider() { return getAppCheckToken(true); }

    public Task<AppCheckToken> getAppCheckToken(boolean forceRefresh) {
        // forceRefresh is ignored and nothing is cached, where App Check reuses an unexpired token
        // unless forced.
        return Tasks.forResult(new AppCheckToken(UUID.randomUUID().toString(), System.currentTimeMillis() + 3_600_000L));
    }
}
