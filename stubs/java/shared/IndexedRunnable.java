// Stand-in for a Firebase Messaging merged runnable (an obfuscated library class) that completes a
// TaskCompletionSource.
package shared;

import com.google.android.gms.tasks.TaskCompletionSource;

public class IndexedRunnable implements Runnable {
    public IndexedRunnable(Object target, TaskCompletionSource<?> source, int kind) {}

    @Override
    public void run() {}
}
