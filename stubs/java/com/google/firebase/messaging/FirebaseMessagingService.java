// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, the push host's side of the
// app's service: Android starts the service with the host's intents, a MESSAGING_EVENT (the message
// in its extras) or a NEW_TOKEN (extra "token"), and the stand-in hands each to its callback, on the
// calling thread (the real one uses a worker thread). The obfuscated e and f are the host's
// installation-id callbacks, which it calls on the service directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                // The notification part is never shown here, unlike Firebase Messaging, which
                // displays it while the app is in the background.
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            }
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    public void e(String installationId) {}

    public void f(String installationId) {}
}
