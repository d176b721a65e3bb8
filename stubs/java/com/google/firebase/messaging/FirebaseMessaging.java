// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the device's push token. The push host
// issues it; here a random token is made once per installation and kept in the app's data, as the
// real one caches it.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;
import java.util.concurrent.Executor;

public class FirebaseMessaging {
    /** A library setting (obfuscated, c() = enabled) that a merged runnable reads. */
    public interface Setting {
        boolean c();
    }

    private final Context context;
    /** The installation-id setting and the task executor under R8's names (androidx.activity.n kind 27). */
    public Setting e;
    public Executor h;

    private FirebaseMessaging(Context context) { this.context = context; }

    public static FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        return app.get(FirebaseMessaging.class, () -> new FirebaseMessaging(app.getApplicationContext()));
    }

    public synchronized Task<String> getToken() {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
