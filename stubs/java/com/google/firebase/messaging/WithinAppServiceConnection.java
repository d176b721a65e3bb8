// Stand-in for Firebase Messaging's WithinAppServiceConnection: a service bind request, with its
// intent and the task source that completes when it is handled.
package com.google.firebase.messaging;

import android.content.Intent;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class WithinAppServiceConnection {
    private WithinAppServiceConnection() {}

    public static final class BindRequest {
        public final Intent intent;
        public final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();

        public BindRequest(Intent intent) { this.intent = intent; }
    }
}
