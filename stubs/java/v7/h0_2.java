// Stand-in for Firebase Messaging's service bind request (obfuscated v7.h0_2): the intent, and the
// task source that completes when it is handled.
package v7;

import android.content.Intent;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class h0_2 {
    public final Intent a;
    public final TaskCompletionSource<Void> b = new TaskCompletionSource<>();

    public h0_2(Intent intent) { this.a = intent; }
}
