// Stand-in for AndroidX OnBackPressedDispatcher: the newest enabled callback takes a back press,
// otherwise the activity's own back handling runs; a callback leaves when its owner is destroyed.
package androidx.activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public final class OnBackPressedDispatcher {
    private final Runnable fallback;
    private final List<OnBackPressedCallback> callbacks = new ArrayList<>();

    public OnBackPressedDispatcher(Runnable fallback) { this.fallback = fallback; }

    public void addCallback(LifecycleOwner owner, OnBackPressedCallback callback) {
        Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) return;
        // Here the callback joins at once and stays until DESTROYED; AndroidX keeps it registered
        // only while the owner is at least STARTED.
        callbacks.add(callback);
        Runnable[] watcher = new Runnable[1];
        callback.removal = () -> {
            callbacks.remove(callback);
            lifecycle.removeStateListener(watcher[0]);
        };
        watcher[0] = () -> { if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) callback.remove(); };
        lifecycle.addStateListener(watcher[0]);
    }

    public void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            OnBackPressedCallback callback = callbacks.get(i);
            if (callback.isEnabled()) {
                callback.handleOnBackPressed();
                return;
            }
        }
        fallback.run();
    }
}
