// Stand-in for AndroidX Lifecycle's LifecycleRegistry: handleLifecycleEvent() handles a lifecycle event.
package androidx.lifecycle;

public interface LifecycleRegistry {
    void handleLifecycleEvent(Lifecycle.Event event);
}
