// Stand-in for Play services' CancellationToken: tells a running request that it was canceled.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class CancellationToken {
    private final List<OnTokenCanceledListener> listeners = new ArrayList<>();
    private boolean canceled;

    CancellationToken() {}

    /** Runs the listener once cancellation is requested (at once if it already was). */
    public CancellationToken onCanceledRequested(OnTokenCanceledListener listener) {
        synchronized (this) {
            if (!canceled) {
                listeners.add(listener);
                return this;
            }
        }
        listener.onCanceled();
        return this;
    }

    void cancel() {
        List<OnTokenCanceledListener> pending;
        synchronized (this) {
            if (canceled) return;
            canceled = true;
            pending = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnTokenCanceledListener listener : pending) listener.onCanceled();
    }
}
