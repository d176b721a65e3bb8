// Stand-in for Firebase App Check's DefaultTokenRefresher (DeferredActionRunnable named it r5.f_2):
// a is the App Check whose b() fetches a token, b the executor for that fetch's listeners; a failed
// fetch is tried again after delaySeconds on executor, one retry scheduled at a time.
package retry;

import com.google.firebase.appcheck.FirebaseAppCheck;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public class TokenFetchHolder {
    public final FirebaseAppCheck a;
    public final Executor b;
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public long delaySeconds = -1L;
    public ScheduledFuture<?> scheduledFuture;

    public TokenFetchHolder(FirebaseAppCheck appCheck, Executor listenerExecutor) {
        this.a = appCheck;
        this.b = listenerExecutor;
    }

    public void cancelScheduled() {
        if (scheduledFuture != null && !scheduledFuture.isDone()) scheduledFuture.cancel(false);
    }
}
