// Stand-in for Firebase App Check's DefaultTokenRefresher: the App Check whose provider fetches a
// token, the executor for that fetch's listeners; a failed fetch is tried again after delaySeconds
// on executor, one retry scheduled at a time.
package com.google.firebase.appcheck.internal;

import com.google.firebase.appcheck.FirebaseAppCheck;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public class DefaultTokenRefresher {
    public final FirebaseAppCheck firebaseAppCheck;
    public final Executor liteExecutor;
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Nothing here schedules a retry, so these stay -1 and null unless set from outside, unlike
     * App Check's refresher, which schedules its own.
     */
    public long delaySeconds = -1L;
    public ScheduledFuture<?> scheduledFuture;

    public DefaultTokenRefresher(FirebaseAppCheck appCheck, Executor listenerExecutor) {
        this.firebaseAppCheck = appCheck;
        this.liteExecutor = listenerExecutor;
    }

    public void cancelScheduled() {
        if (scheduledFuture != null && !scheduledFuture.isDone()) scheduledFuture.cancel(false);
    }
}
