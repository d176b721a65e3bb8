// Stand-in for Firebase's FirebaseApp: the default app, which FirebaseInitProvider sets up when the
// app process starts, and which holds the app's Firebase services.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class FirebaseApp {
    private static volatile FirebaseApp defaultApp;
    private final Context applicationContext;
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private FirebaseApp(Context applicationContext) { this.applicationContext = applicationContext; }

    public static FirebaseApp initializeApp(Context context) {
        // A second call replaces the default app and all its services, where Firebase returns the
        // existing default app.
        defaultApp = new FirebaseApp(context.getApplicationContext());
        return defaultApp;
    }

    public static FirebaseApp getInstance() {
        FirebaseApp app = defaultApp;
        if (app == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        return app;
    }

    public static List<FirebaseApp> getApps(Context context) {
        FirebaseApp app = defaultApp;
        // Firebase's getApps ignores the context, but here a different application context gives
        // an empty list.
        return app != null && app.applicationContext == context.getApplicationContext()
                ? Collections.singletonList(app) : Collections.emptyList();
    }

    public Context getApplicationContext() { return applicationContext; }

    /** The app's one instance of a Firebase service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> type, Supplier<T> create) {
        return (T) services.computeIfAbsent(type, key -> create.get());
    }
}
