// Stand-in for Firebase Crashlytics: it logs the custom keys and the recorded exceptions.
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

public class FirebaseCrashlytics {
    /** Its core, for the log entries that the app queues itself. */
    public final com.google.firebase.crashlytics.internal.common.CrashlyticsCore core =
            new com.google.firebase.crashlytics.internal.common.CrashlyticsCore();

    public static FirebaseCrashlytics getInstance() {
        return FirebaseApp.getInstance().get(FirebaseCrashlytics.class, FirebaseCrashlytics::new);
    }

    public void setCustomKey(String key, String value) {
        // These calls only log, where Crashlytics keeps keys and exceptions for its crash reports.
        Log.i("Crashlytics", "key " + key + "=" + value);
    }

    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", "recorded exception", throwable);
    }
}
