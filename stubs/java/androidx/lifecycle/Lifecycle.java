// Stand-in for AndroidX Lifecycle: the owner's current state; the state listeners are this
// stand-in's plumbing for LiveData and the back-press dispatcher.
package androidx.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Lifecycle {
    public enum Event {
        ON_PAUSE, ON_STOP
    }

    public enum State {
        DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED;

        public boolean isAtLeast(State state) { return compareTo(state) >= 0; }
    }

    private volatile State state = State.INITIALIZED;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public State getCurrentState() { return state; }

    /**
     * Unlike AndroidX's registry, this accepts any thread and runs every listener even when the
     * state is unchanged.
     */
    public void setCurrentState(State state) {
        this.state = state;
        for (Runnable listener : listeners) listener.run();
    }

    public void addStateListener(Runnable listener) { listeners.add(listener); }

    public void removeStateListener(Runnable listener) { listeners.remove(listener); }
}
