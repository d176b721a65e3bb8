// Stand-in for Firebase Crashlytics: it logs the custom keys and recorded exceptions, and keeps them.
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {
    public final Map<String, String> customKeys = new ConcurrentHashMap<>();
    public final List<Throwable> recordedExceptions = new CopyOnWriteArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return FirebaseApp.getInstance().get(FirebaseCrashlytics.class, FirebaseCrashlytics::new);
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        Log.i("Crashlytics", "key " + key + "=" + value);
    }

    public void recordException(Throwable throwable) {
        recordedExceptions.add(throwable);
        Log.w("Crashlytics", "recorded exception", throwable);
    }
}
