// Stand-in for AndroidX LiveData: holds a value and hands each new one, on the main thread, to the
// observers whose owner is at least started; an observer leaves when its owner is destroyed.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LiveData<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Observer<? super T>, Binding> observers = new LinkedHashMap<>();
    private T value;
    private int version;

    /** One observer bound to its owner's lifecycle. */
    private final class Binding implements Runnable {
        final LifecycleOwner owner;
        final Observer<? super T> observer;
        int seenVersion;

        Binding(LifecycleOwner owner, Observer<? super T> observer) {
            this.owner = owner;
            this.observer = observer;
        }

        @Override
        public void run() {
            Lifecycle.State state = owner.getLifecycle().getCurrentState();
            if (state == Lifecycle.State.DESTROYED) removeObserver(observer);
            else if (state.isAtLeast(Lifecycle.State.STARTED) && seenVersion < version) {
                seenVersion = version;
                observer.onChanged(value);
            }
        }
    }

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        // Observing with the same observer again returns quietly even with another owner, whereas
        // AndroidX throws, and nothing here checks for the main thread.
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED || observers.containsKey(observer)) return;
        Binding binding = new Binding(owner, observer);
        observers.put(observer, binding);
        owner.getLifecycle().addStateListener(binding);
        binding.run();
    }

    public void removeObserver(Observer<? super T> observer) {
        Binding binding = observers.remove(observer);
        if (binding != null) binding.owner.getLifecycle().removeStateListener(binding);
    }

    public T getValue() { return value; }

    /**
     * Every post is delivered in turn, whereas AndroidX keeps only the latest pending value.
     */
    public void postValue(T newValue) { main.post(() -> setValue(newValue)); }

    public void setValue(T newValue) {
        value = newValue;
        version++;
        for (Binding binding : new ArrayList<>(observers.values())) binding.run();
    }
}
